package com.evretec.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES运算
 */
public class EncryptUtil {

	/**
	 * Double-length triple DES (EDE with K1 K2 K1), ECB, no padding.
	 *
	 * @param data whole 8-byte blocks
	 * @param key a 16-byte key K1 K2
	 * @return the cipher text, as long as data; null if the key or data is unfit
	 */
	public static byte[] TDES_DOUBLE(byte[] data, byte[] key) {
		try {
			byte[] k3 = new byte[24];
			System.arraycopy(key, 0, k3, 0, 16);
			System.arraycopy(key, 0, k3, 16, 8);
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
