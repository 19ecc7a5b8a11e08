/*
 * Packs the files under a directory into one pack file, with a separate catalog of each file's
 * relative path, byte offset and length, and unpacks them again. main picks the action from
 * exactly four arguments. Packing flattens directories into relative file paths with
 * expandFilePaths, copies the files end to end in createPackFile, and writes the catalog only
 * after the pack stream is closed. Unpacking loads the catalog first, then copies each track's
 * byte range to its path under the base directory, refusing paths that resolve outside it.
 * Failures are rethrown wrapped in UnexpectedError.
 */
package com.valvivan.application.util;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.window.component.crud.AbstractPojoWrapperCrudItem;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;
import com.valvivan.application.window.component.crud.SingleTypeCrudPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

public class FilePacker {

	/**
	 * One packed file: its path relative to the base directory (nested entries joined with '/'),
	 * its first byte's offset in the pack, and its length in bytes.
	 */
	public static class Track {

		public String filePath;
		public long position;
		public long size;
	}

	/**
	 * Lets the catalog model hold a Track; createWrapped supplies the empty Track that
	 * createPackFile then fills in.
	 */
	public static class TrackCrudItem extends AbstractPojoWrapperCrudItem<Track> {

		@Override
		protected Track createWrapped() {
			return new Track();
		}

		@Override
		protected void createFieldControls(JPanel parent, ICrudItemControlListener controlListener) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Holds tracks in the order files were written; unpacking finds each track by its own
	 * position, so that order does not change the result.
	 */
	public static class Catalog extends SingleTypeCrudPanel.SingleTypeCrudModel<Track> {

		public Catalog() {
			super(TrackCrudItem.class);
		}

	}

	/**
	 * Example: '--pack photos out.pack out.catalog' packs every entry directly inside photos,
	 * descending into subdirectories; '--unpack' with the same three paths rebuilds them under
	 * photos.
	 */
	public static void main(String[] args) throws Exception {
		String usageText = "Expected arguments: (--pack|--unpack) <directory> <packFile> <catalogFile>";

		// The count is checked before the action, so a wrong count and an unknown action end in
		// the same error and usage text.
		if (args.length != 4) {
			throw new StandardError("Invalid arguments: " + Arrays.toString(args) + ".\n" + usageText);
		}

		String action = args[0];
		File directory = new File(args[1]);
		File packFile = new File(args[2]);
		File catalogFile = new File(args[3]);

		if ("--pack".equals(action)) {
			packFiles(packFile, catalogFile, directory, directory.list());
		} else if ("--unpack".equals(action)) {
			unpackFiles(packFile, catalogFile, directory);
		} else {
			throw new StandardError("Invalid arguments: " + Arrays.toString(args) + ".\n" + usageText);
		}
	}

	/**
	 * Opening the FileOutputStream truncates any existing pack. If packing throws, no catalog is
	 * written.
	 */
	public static void packFiles(File targetPackFile, File targetCatalogFile, File baseDirectory,
			String... filePaths) {
		FileOutputStream packOutputStream = null;
		Catalog catalog;

		try {
			packOutputStream = new FileOutputStream(targetPackFile);
			catalog = createPackFile(packOutputStream, baseDirectory, filePaths);
		} catch (Throwable t) {
			throw new UnexpectedError(t);
		} finally {
			// Close errors are swallowed so they cannot replace an exception already leaving the
			// try block.
			try {
				packOutputStream.close();
			} catch (Throwable ignored) {
			}
		}

		saveCatalog(catalog, targetCatalogFile);
	}

	/**
	 * Replaces each directory entry with the files beneath it, keeping paths relative to the
	 * original base: a directory 'a' holding 'b/c.txt' yields 'a/b/c.txt'. Order follows
	 * File.list, which is unspecified. A path that is neither a file nor a directory, such as a
	 * missing one, aborts the whole pack.
	 */
	private static String[] expandFilePaths(File baseDirectory, String[] filePaths) {
		List<String> result = new ArrayList<>();

		for (String filePath : filePaths) {
			File file = new File(baseDirectory, filePath);

			if (file.isFile()) {
				result.add(filePath);
			} else if (file.isDirectory()) {
				// The recursion treats this directory as its base, so children come back relative
				// to it and get this entry's path as a prefix.
				for (String childRelativeFilePath : expandFilePaths(file, file.list())) {
					result.add(filePath + "/" + childRelativeFilePath);
				}
			} else {
				throw new UnexpectedError("This path does not denote a file or a directory");
			}
		}

		return result.toArray(new String[result.size()]);
	}

	private static void saveCatalog(Catalog catalog, File targetCatalogFile) {
		try {
			FileUtils.write(targetCatalogFile, catalog.save(), false);
		} catch (Exception e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * Each Track's position is the sum of the sizes before it: files of 10 and 25 bytes get
	 * positions 0 and 10, giving a 35-byte pack. Closing the output channel also closes
	 * packOutputStream, so the caller's later close repeats it.
	 */
	public static Catalog createPackFile(FileOutputStream packOutputStream, File baseDirectory, String[] filePaths) {
		filePaths = expandFilePaths(baseDirectory, filePaths);
		Catalog catalog = new Catalog();
		FileChannel outputChannel = null;

		try {
			outputChannel = packOutputStream.getChannel();
			long currentPosition = 0;

			for (String filePath : filePaths) {
				File file = new File(baseDirectory, filePath);
				FileInputStream inputStream = null;
				FileChannel inputChannel = null;

				try {
					inputStream = new FileInputStream(file);
					inputChannel = inputStream.getChannel();

					TrackCrudItem trackCrudItem = new TrackCrudItem();
					catalog.add(trackCrudItem);
					Track track = trackCrudItem.getWrapped();
					track.filePath = filePath;
					track.position = currentPosition;
					// The size is read once, when the file is opened, and bounds the copy below.
					track.size = inputChannel.size();
					// Advancing by the recorded size places the next track right after this one.
					currentPosition += track.size;

					// The copy writes at the recorded position, so each track's offset does not
					// depend on the output channel's current position.
					// One call may move fewer bytes than asked, so the copy goes on until the whole
					// file is written.
					for (long moved = 0, count = 1; moved < track.size && count > 0; moved += count) {
						count = outputChannel.transferFrom(inputChannel, track.position + moved, track.size - moved);
					}
				} finally {
					// Each close has its own try, so a failure closing the channel still lets the
					// stream be closed.
					try {
						inputChannel.close();
					} catch (Throwable ignored) {
					}

					try {
						inputStream.close();
					} catch (Throwable ignored) {
					}
				}
			}
		} catch (Throwable t) {
			throw new UnexpectedError(t);
		} finally {
			try {
				outputChannel.close();
			} catch (Throwable ignored) {
			}
		}

		return catalog;
	}

	/**
	 * The catalog is loaded before the pack is opened, so an unreadable catalog fails without
	 * touching the pack file.
	 */
	public static void unpackFiles(File sourcePackFile, File sourceCatalogFile, File baseDirectory) {
		Catalog catalog = loadCatalog(sourceCatalogFile);
		FileInputStream packInputStream = null;

		try {
			packInputStream = new FileInputStream(sourcePackFile);
			recreateCatalogFiles(catalog, packInputStream, baseDirectory);
		} catch (Throwable t) {
			throw new UnexpectedError(t);
		} finally {
			try {
				packInputStream.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Existing files at a track's path are overwritten. Parent directories are created before the
	 * output is opened, since FileOutputStream cannot create them.
	 */
	public static void recreateCatalogFiles(Catalog catalog, FileInputStream packInputStream, File baseDirectory) {
		FileChannel inputChannel = null;
		try {
			inputChannel = packInputStream.getChannel();
			for (Track track : catalog.getUnwrappedList()) {
				File file = new File(baseDirectory, track.filePath);
				// An entry such as '../x' canonicalizes outside baseDirectory and stops unpacking;
				// tracks already written stay on disk.
				if (!isInsideDirectory(file, baseDirectory)) {
					throw new UnexpectedError("Catalog file path is outside of the base directory: " + track.filePath);
				}
				FileUtils.createAncestors(file);
				FileOutputStream outputStream = null;
				FileChannel outputChannel = null;

				try {
					outputStream = new FileOutputStream(file);
					outputChannel = outputStream.getChannel();

					// One call may move fewer bytes than asked, so the copy goes on until the whole
					// track is written.
					for (long moved = 0, count = 1; moved < track.size && count > 0; moved += count) {
						// transferTo reads from an absolute position, so tracks can be read in any
						// order; a zero-size track skips the loop.
						count = inputChannel.transferTo(track.position + moved, track.size - moved, outputChannel);
					}
				} finally {
					try {
						outputChannel.close();
					} catch (Throwable ignored) {
					}
					try {
						outputStream.close();
					} catch (Throwable ignored) {
					}
				}
			}
		} catch (Throwable t) {
			throw new UnexpectedError(t);
		} finally {
			try {
				inputChannel.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Canonical paths resolve '..' and symbolic links; Path.startsWith matches whole name
	 * elements, so /base/dir2 is not inside /base/dir, while the directory itself counts as
	 * inside.
	 */
	private static boolean isInsideDirectory(File file, File directory) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
	}

	/**
	 * The whole catalog file is read as text and handed to Catalog.load.
	 */
	private static Catalog loadCatalog(File sourceCatalogFile) {
		Catalog catalog = new Catalog();

		try {
			catalog.load(FileUtils.read(sourceCatalogFile));
		} catch (Exception e) {
			throw new UnexpectedError(e);
		}

		return catalog;
	}

}
