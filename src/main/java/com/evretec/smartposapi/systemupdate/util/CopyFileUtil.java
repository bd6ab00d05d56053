package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.FileUtils;

import java.io.File;

/**
 * 文件拷贝
 */
public class CopyFileUtil {

	/**
	 * Copies a file, making the folders above the copy that are missing.
	 *
	 * @param overwrite whether an existing copy is replaced
	 * @return true when the copy is there (false also when it existed and overwrite was false)
	 */
	public static boolean copyFile(String src, String dest, boolean overwrite) {
		File s = new File(src);
		File d = new File(dest);
		if (!s.isFile() || (d.exists() && !overwrite)) {
			return false;
		}
		if (d.getParentFile() != null) {
			d.getParentFile().mkdirs();
		}
		return FileUtils.copyFile(src, dest);
	}

	/**
	 * Copies what a folder holds, folders too, into destDir.
	 *
	 * @param overwrite whether existing copies are replaced
	 * @return true when all was copied
	 */
	public static boolean copyDirectory(String srcDir, String destDir, boolean overwrite) {
		File[] files = new File(srcDir).listFiles();
		if (files == null) {
			return false;
		}
		new File(destDir).mkdirs();
		boolean ok = true;
		for (File f : files) {
			String dest = new File(destDir, f.getName()).getPath();
			ok &= f.isDirectory() ? copyDirectory(f.getPath(), dest, overwrite)
					: copyFile(f.getPath(), dest, overwrite);
		}
		return ok;
	}
}
