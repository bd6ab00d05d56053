package com.evretec.smartposapi.terminal;

/**
 * 安全认证密钥对的公钥部分：状态、公钥指数、模长与公钥（模数）
 */
public class PbpvKeyPair {

	private byte status;
	private byte[] publicKeyExponent;
	private int publicKeyModelLength;
	private byte[] publicKey;

	/**
	 * @return the K21's status byte (0 = success)
	 */
	public byte getStatus() {
		return status;
	}

	/**
	 * @param status the K21's status byte
	 */
	public void setStatus(byte status) {
		this.status = status;
	}

	/**
	 * @return the public exponent (3 bytes, e.g. 01 00 01)
	 */
	public byte[] getPublicKeyExponent() {
		return publicKeyExponent;
	}

	/**
	 * @param publicKeyExponent the public exponent (3 bytes)
	 */
	public void setPublicKeyExponent(byte[] publicKeyExponent) {
		this.publicKeyExponent = publicKeyExponent;
	}

	/**
	 * @return the modulus length in bits
	 */
	public int getPublicKeyModelLength() {
		return publicKeyModelLength;
	}

	/**
	 * @param publicKeyModelLength the modulus length in bits
	 */
	public void setPublicKeyModelLength(int publicKeyModelLength) {
		this.publicKeyModelLength = publicKeyModelLength;
	}

	/**
	 * @return the public key: the RSA modulus N (an SM2 key: x followed by y)
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	/**
	 * @param publicKey the RSA modulus N (an SM2 key: x followed by y)
	 */
	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
