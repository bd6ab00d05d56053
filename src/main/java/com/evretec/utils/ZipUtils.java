package com.evretec.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩与解压
 */
public class ZipUtils {

	/**
	 * Zips files and folders (with all they hold) into one file; each is stored under its own
	 * name, e.g. folder "com.a" as "com.a/", "com.a/files/x".
	 *
	 * @throws FileNotFoundException when one of the files does not exist (no zip is written)
	 * @throws IOException when reading or writing fails
	 */
	public static void zipFiles(List<File> files, File zip) throws Exception {
		for (File f : files) {
			if (!f.exists()) {
				throw new FileNotFoundException(f.getPath());
			}
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : files) {
				zipFile(f, f.getName(), out);
			}
		}
	}

	private static void zipFile(File f, String name, ZipOutputStream out) throws IOException {
		if (f.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					zipFile(c, name + "/" + c.getName(), out);
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			try (InputStream in = new FileInputStream(f)) {
				FileUtils.copy(in, out);
			}
			out.closeEntry();
		}
	}

	/**
	 * Unzips every entry of the zip under destDir, replacing files that are there.
	 *
	 * @throws IOException when the zip can't be read or a file can't be written
	 */
	public static void upZipFile(File zip, String destDir, Context context) throws IOException {
		try (ZipFile zf = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zf.getInputStream(entry);
						OutputStream out = new FileOutputStream(target)) {
					FileUtils.copy(in, out);
				}
			}
		}
	}

	/**
	 * Unzips every entry of the zip under destDir (see upZipFile).
	 *
	 * @param zip the zip file's path
	 * @param destDir the folder to unzip into
	 * @throws IOException when the zip can't be read or a file can't be written
	 */
	public static void unzip(String zip, String destDir) throws IOException {
		upZipFile(new File(zip), destDir, null);
	}
}
