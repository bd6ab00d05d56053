package com.evretec.smartposapi.systemupdate.util;

import java.nio.charset.StandardCharsets;

/**
 * 字节工具
 * <p>For hex see StringUtil.byte2HexStr / hexStr2Bytes.
 */
public class BytesUtil {

	/** @return the text's UTF-8 bytes (none for null) */
	public static byte[] getBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	/** @return the first 2 bytes as an unsigned number, most significant first */
	public static int getShort(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	/** @return the low 16 bits of n as 2 bytes, most significant first */
	public static byte[] shortToBytes(int n) {
		return new byte[]{(byte) (n >> 8), (byte) n};
	}
}
