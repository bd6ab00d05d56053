package com.evretec.utils;

/**
 * BCD编码
 */
public class BCDDecode {

	/**
	 * Packs decimal digits two to a byte, e.g. "0384" gives 03 84. An odd count is padded with a
	 * leading 0.
	 */
	public static byte[] str2Bcd(String digits) {
		if (digits.length() % 2 != 0) {
			digits = "0" + digits;
		}
		return StringUtil.hexStr2Bytes(digits);
	}
}
