package com.evretec.utils;

/**
 * LRC校验工具
 */
public class LrcUtil {

	/**
	 * @return the XOR of all the bytes (0..255), e.g. 01 02 03 gives 0
	 */
	public static int lrc_check(byte[] b) {
		int lrc = 0;
		for (byte x : b) {
			lrc ^= x & 0xFF;
		}
		return lrc;
	}
}
