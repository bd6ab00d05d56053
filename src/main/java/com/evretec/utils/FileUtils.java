package com.evretec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * @return true when the path names an existing file
	 */
	public static boolean isFileExists(String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * @return the file's bytes, or null when it can't be read
	 */
	public static byte[] readFile2Bytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes the stream into the file, appending or replacing; the stream is closed.
	 *
	 * @return true when all was written
	 */
	public static boolean writeFileFromIS(String path, InputStream is, boolean append) {
		try (InputStream in = is; OutputStream out = new FileOutputStream(path, append)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the rest of a stream into another; neither is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * Copies a file, replacing the target.
	 *
	 * @return true when the whole file was copied
	 */
	public static boolean copyFile(String from, String to) {
		try {
			Files.copy(new File(from).toPath(), new File(to).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return true when the file is gone afterwards
	 */
	public static boolean deleteFile(String path) {
		File f = new File(path);
		return f.delete() || !f.exists();
	}
}
