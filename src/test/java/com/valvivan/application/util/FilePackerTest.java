/*
 * Drives FilePacker's main with --pack and --unpack on real files in a temporary folder and checks
 * the round trip. It also checks the refusal of catalog paths that leave the target directory, the
 * usage error and the catalog's type check. Catalog lines take the form [type]: name=value;
 * name=value, as the hand-written catalog shows. The last test captures standard output to check
 * the date that the CommandLineInterface demo prints.
 */
package com.valvivan.application.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FilePacker's command line and the command-line demo through the cmd stand-in.
 */
public class FilePackerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void packedTreeUnpacksUnchanged() throws Exception {
		File source = folder.newFolder("source");
		// Seeded random bytes make the 70000-byte file the same on every run.
		byte[] binary = new byte[70000];
		new Random(1).nextBytes(binary);
		// The ';' and '=' in this name are the catalog's own separators, so the round trip checks
		// that such names survive it.
		FileUtils.writeBinary(new File(source, "a file; with=signs.txt"), "text".getBytes(), false);
		new File(source, "sub dir/deeper").mkdirs();
		FileUtils.writeBinary(new File(source, "sub dir/deeper/data.bin"), binary, false);
		FileUtils.writeBinary(new File(source, "sub dir/empty"), new byte[0], false);
		File pack = new File(folder.getRoot(), "pack");
		File catalog = new File(folder.getRoot(), "catalog");
		FilePacker.main(new String[] { "--pack", source.getPath(), pack.getPath(), catalog.getPath() });
		// 4 bytes of text plus 70000 binary plus 0 for the empty file: the pack holds the contents
		// back to back with nothing else, and paths, positions and sizes live in the catalog.
		assertEquals(70004, pack.length());
		File target = new File(folder.getRoot(), "target");
		FilePacker.main(new String[] { "--unpack", target.getPath(), pack.getPath(), catalog.getPath() });
		assertArrayEquals("text".getBytes(), Files.readAllBytes(new File(target, "a file; with=signs.txt").toPath()));
		assertArrayEquals(binary, Files.readAllBytes(new File(target, "sub dir/deeper/data.bin").toPath()));
		assertEquals(0, new File(target, "sub dir/empty").length());
	}

	@Test
	public void catalogPathOutsideTheDirectoryIsRefused() throws Exception {
		File pack = folder.newFile("pack");
		FileUtils.writeBinary(pack, "evil".getBytes(), false);
		File catalog = folder.newFile("catalog");
		// One entry claiming bytes 0 to 3 of the pack for a path one level above the target.
		FileUtils.write(catalog, "[com.valvivan.application.util.FilePacker-TrackCrudItem]: filePath=../evil.txt; position=0; size=4", false);
		File target = folder.newFolder("target");
		try {
			FilePacker.main(new String[] { "--unpack", target.getPath(), pack.getPath(), catalog.getPath() });
			fail();
		} catch (UnexpectedError e) {
			assertTrue(e.getMessage().contains("outside of the base directory"));
		}
		// Nothing may appear beside the target even though the error was raised.
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
	}

	@Test
	public void wrongArgumentsGiveTheUsage() throws Exception {
		// Too few arguments and an unknown mode must both give the usage message.
		for (String[] args : new String[][] { { "--pack" }, { "--zip", "a", "b", "c" } }) {
			try {
				FilePacker.main(args);
				fail();
			} catch (StandardError e) {
				assertTrue(e.getMessage().contains("Expected arguments: (--pack|--unpack) <directory> <packFile> <catalogFile>"));
			}
		}
	}

	@Test
	public void catalogLineOfAnotherTypeIsRejected() {
		FilePacker.Catalog catalog = new FilePacker.Catalog();
		try {
			catalog.deserialize("[com.valvivan.application.image.filter.Rotation]: angleDegrees=90");
			fail();
		} catch (StandardError e) {
			assertTrue(e.getMessage().startsWith("Invalid Catalog line format"));
		}
	}

	@Test
	public void commandLineDemoReadsTodaysDateFromCmd() {
		PrintStream standardOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output goes to a buffer and is restored in finally, so later tests print
		// normally even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			CommandLineInterface.main(new String[0]);
		} finally {
			System.setOut(standardOut);
		}
		// The date is expected as weekday, month and day in US English, followed by midnight as
		// 00:00:00.
		String today = new SimpleDateFormat("EEE MMM dd", java.util.Locale.US).format(new Date());
		assertTrue(out.toString(), out.toString().startsWith("date according to the command line: " + today + " 00:00:00"));
	}
}
