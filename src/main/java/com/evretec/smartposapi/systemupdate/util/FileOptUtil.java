package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.FileUtils;

import java.io.File;

/**
 * 文件操作
 */
public class FileOptUtil {

	/**
	 * Deletes what the folder holds, and the folder itself when asked.
	 *
	 * @return true when all is gone
	 */
	public static boolean deleteDirFile(String dir, boolean deleteSelf) {
		File d = new File(dir);
		boolean ok = true;
		File[] files = d.listFiles();
		if (files != null) {
			for (File f : files) {
				ok &= deleteDir(f);
			}
		}
		if (deleteSelf) {
			ok &= !d.exists() || d.delete();
		}
		return ok;
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 *
	 * @return true when it is gone (or was never there)
	 */
	public static boolean deleteDir(File f) {
		if (f.isDirectory()) {
			return deleteDirFile(f.getPath(), true);
		}
		return !f.exists() || f.delete();
	}

	/** @see #deleteDir(File) */
	public static boolean deleteDir(String path) {
		return deleteDir(new File(path));
	}

	/**
	 * @return true when the file is gone (or was never there)
	 */
	public static boolean deleteFile(String path) {
		return FileUtils.deleteFile(path);
	}

	/**
	 * Makes the folder, with the folders above it that are missing.
	 *
	 * @return true when it exists
	 */
	public static boolean createDir(String path) {
		return CommonHelper.makeDir(path);
	}
}
