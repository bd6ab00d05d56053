package com.evretec.utils;

/**
 * 字节数组工具
 */
public class ByteUtil {

	/**
	 * @return a followed by b; a null side counts as empty, two nulls give null
	 */
	public static byte[] append(byte[] a, byte[] b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * @return true for null or an empty array
	 */
	public static boolean isNullOrZero(byte[] b) {
		return b == null || b.length == 0;
	}
}
