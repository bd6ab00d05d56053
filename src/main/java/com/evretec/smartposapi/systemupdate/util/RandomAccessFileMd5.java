package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.StringUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * 文件MD5
 */
public class RandomAccessFileMd5 {

	/**
	 * @return the file's MD5 as upper-case hex (as the update server gives it), or null when the
	 *         file can't be read
	 */
	public static String getFileMd5(File file) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return StringUtil.byte2HexStr(md.digest());
		} catch (Exception e) {
			return null;
		}
	}
}
