package com.valvivan.application.util;

import com.valvivan.application.error.UnexpectedError;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File helpers. Text is read and written in UTF-8.
 */
public class FileUtils {

	public static byte[] readBinary(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				result.write(buffer, 0, count);
			}
			return result.toByteArray();
		} finally {
			in.close();
		}
	}

	public static byte[] readBinary(File file) throws IOException {
		return readBinary(new FileInputStream(file));
	}

	/**
	 * @throws UnexpectedError
	 *             if the file cannot be read
	 */
	public static byte[] requireBytes(File file) {
		try {
			return readBinary(file);
		} catch (IOException e) {
			throw new UnexpectedError("Could not read the file: '" + file + "': " + e.toString(), e);
		}
	}

	public static String read(File file) throws IOException {
		return new String(readBinary(file), StandardCharsets.UTF_8);
	}

	public static void writeBinary(File file, byte[] bytes, boolean append) throws IOException {
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	public static void write(File file, String text, boolean append) throws IOException {
		writeBinary(file, text.getBytes(StandardCharsets.UTF_8), append);
	}

	public static File createTemporaryFile() throws IOException {
		File result = File.createTempFile("tmp", null);
		result.deleteOnExit();
		return result;
	}

	public static void delete(File file) throws IOException {
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete the file: '" + file + "'");
		}
	}

	/**
	 * Creates the missing parent directories of the file.
	 */
	public static void createAncestors(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Could not create the directory: '" + parent + "'");
		}
	}

	/**
	 * @return the text after the last dot of the name ("png" for "a.b.png"), or "" if there is
	 *         none.
	 */
	public static String getFileNameExtension(String fileName) {
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex == -1) {
			return "";
		}
		return fileName.substring(dotIndex + 1);
	}

	/**
	 * Moves an existing file aside before it is replaced: "f" becomes "f.1", an older "f.1" becomes
	 * "f.2", and so on, keeping at most historySize old versions.
	 */
	public static void historizeFile(String filePath, int historySize) {
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		if (historySize <= 0) {
			file.delete();
			return;
		}
		new File(filePath + "." + historySize).delete();
		for (int i = historySize - 1; i >= 1; i--) {
			File older = new File(filePath + "." + i);
			if (older.exists() && !older.renameTo(new File(filePath + "." + (i + 1)))) {
				throw new UnexpectedError("Could not historize the file: '" + older + "'");
			}
		}
		if (!file.renameTo(new File(filePath + ".1"))) {
			throw new UnexpectedError("Could not historize the file: '" + file + "'");
		}
	}

	/**
	 * Asks the user for a file with one of the extensions.
	 * 
	 * @return the chosen path, or null if the user cancelled.
	 */
	public static String askFilePath(Component parent, String title, String[] extensions, File currentFile) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(title);
		if (extensions != null && extensions.length > 0) {
			fileChooser.setFileFilter(new FileNameExtensionFilter(TextUtils.stringJoin(Arrays.asList(extensions), ", "), extensions));
		}
		if (currentFile != null) {
			fileChooser.setSelectedFile(currentFile);
		}
		if (fileChooser.showDialog(parent, title) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fileChooser.getSelectedFile().getPath();
	}
}
