package evretec.middleware.ssl;

/**
 * RSA密钥容器：私钥留在容器所在之处（如K21），外部只取公钥并请求私钥运算
 */
public abstract class RSAKeyContainer {

	/**
	 * An empty container; subclasses say where the key is.
	 */
	public RSAKeyContainer() {
	}

	/**
	 * @param data a block as long as the modulus
	 * @return the raw RSA private operation on it, or null when it fails
	 */
	public abstract byte[] privateCalculate(byte[] data);

	/**
	 * @return the modulus length in bits
	 */
	public abstract int getKeySize();

	/**
	 * @return the key's certificate, or null
	 */
	public abstract byte[] getCertData();

	/**
	 * @return the modulus N, unsigned big-endian
	 */
	public abstract byte[] getN();

	/**
	 * @return the public exponent e, unsigned big-endian
	 */
	public abstract byte[] getE();

	/**
	 * @param size how many bytes
	 * @return random bytes, or null
	 */
	public abstract byte[] getRandom(int size);
}
