package evretec.middleware.ssl;

/**
 * 证书请求（PKCS#10）参数：公钥、摘要算法、主题名与签名所用的密钥容器
 */
public class X509RSACsrParam {

	/** Digest ids (as mbed TLS numbers them): MD5 3, SHA-1 4, SHA-224 5, SHA-256 6, SHA-384 7, SHA-512 8. */
	public static final int MD_MD5 = 3;
	public static final int MD_SHA1 = 4;
	public static final int MD_SHA224 = 5;
	public static final int MD_SHA256 = 6;
	public static final int MD_SHA384 = 7;
	public static final int MD_SHA512 = 8;

	final byte[] n;
	final byte[] e;
	final int md;
	final String dn;
	final RSAKeyContainer signer;

	/**
	 * @param n      the modulus, unsigned big-endian
	 * @param e      the public exponent, unsigned big-endian
	 * @param md     the digest id (MD_*)
	 * @param dn     the subject, e.g. "CN=Terminal,O=Owner,C=CN"
	 * @param signer the container whose private key signs the request
	 */
	public X509RSACsrParam(byte[] n, byte[] e, int md, String dn, RSAKeyContainer signer) {
		this.n = n;
		this.e = e;
		this.md = md;
		this.dn = dn;
		this.signer = signer;
	}
}
