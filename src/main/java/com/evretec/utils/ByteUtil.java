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

	/**
	 * @return the value of two bytes, most significant first, e.g. 01 02 gives 258
	 */
	public static int bytesToIntWhereByteLengthEquals2(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	/**
	 * @param n 0..65535
	 * @return the value as 2 bytes, most significant first, e.g. 258 gives 01 02
	 */
	public static byte[] intToHexBytes(int n) {
		return new byte[]{(byte) (n >> 8), (byte) n};
	}

	/**
	 * @return len bytes of src from off
	 */
	public static byte[] subBytes(byte[] src, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(src, off, r, 0, len);
		return r;
	}
}
