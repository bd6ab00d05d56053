package com.evretec.utils;

/**
 * LRC校验工具
 */
public class LrcUtil {

	/**
	 * @return the XOR of all the bytes (0..255), e.g. 01 02 03 gives 0
	 */
	public static int lrc_check(byte[] b) {
		return lrc_check(b, 0, b.length);
	}

	/**
	 * @return the XOR of the bytes from index from up to, not including, to (0..255)
	 */
	public static int lrc_check(byte[] b, int from, int to) {
		int lrc = 0;
		for (int i = from; i < to; i++) {
			lrc ^= b[i] & 0xFF;
		}
		return lrc;
	}
}
