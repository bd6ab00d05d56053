package com.evretec.utils;

import java.nio.charset.StandardCharsets;

/**
 * 十六进制与字节工具（十六进制文本转字节见 StringUtil.hexStr2Bytes）
 */
public class HexUtil {

	/**
	 * @return one byte for each character of the text (ISO-8859-1), e.g. "12" gives 31 32
	 */
	public static byte[] toByte(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
