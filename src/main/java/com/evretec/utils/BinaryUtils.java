package com.evretec.utils;

/**
 * 二进制字符串工具
 */
public class BinaryUtils {

	/**
	 * Packs a string of '0'/'1' into bytes, the first character the most significant bit, e.g.
	 * "1000000000000001" gives 80 01. A last partial byte is filled with 0 bits.
	 */
	public static byte[] byte2String(String bits) {
		byte[] out = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1') {
				out[i / 8] |= (byte) (0x80 >> (i % 8));
			}
		}
		return out;
	}

	/**
	 * @return the bits of the bytes as '0'/'1', most significant first, e.g. 80 01 gives
	 *         "1000000000000001"
	 */
	public static String bytes2BinaryStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length * 8; i++) {
			sb.append((b[i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
		}
		return sb.toString();
	}
}
