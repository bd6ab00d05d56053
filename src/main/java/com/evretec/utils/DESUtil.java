package com.evretec.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 单DES运算
 */
public class DESUtil {

	/**
	 * Single DES, ECB, no padding.
	 *
	 * @param data whole 8-byte blocks
	 * @param key an 8-byte key
	 * @return the cipher text, as long as data; null if the key or data is unfit
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
