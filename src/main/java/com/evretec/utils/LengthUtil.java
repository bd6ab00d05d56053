package com.evretec.utils;

/**
 * LLVAR长度工具：两字节BCD表示的长度
 */
public class LengthUtil {

	/**
	 * @param len 0..9999
	 * @return two BCD bytes, e.g. 123 gives 01 23
	 */
	public static byte[] len2LLVAR(int len) {
		return BCDDecode.str2Bcd(String.format(java.util.Locale.US, "%04d", len));
	}

	/**
	 * @return the length that two BCD bytes hold, e.g. 01 23 gives 123
	 */
	public static int llvar2Len(byte b1, byte b2) {
		return Integer.parseInt(StringUtil.byte2HexStr(new byte[]{b1, b2}));
	}
}
