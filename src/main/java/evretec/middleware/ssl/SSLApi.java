package evretec.middleware.ssl;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * SSL辅助接口：用密钥容器签名的证书请求，及容器私钥解密
 * <p>The private key never leaves its container: signing and decrypting go through
 * RSAKeyContainer.privateCalculate on PKCS#1 v1.5 blocks built or read here.
 */
public class SSLApi {

	private static final String TAG = "SSLApi";
	private static final String[] DIGESTS = {null, null, null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};

	private static SSLApi instance = null;

	private SSLApi() {
	}

	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static synchronized SSLApi getInstance() {
		if (instance == null) {
			instance = new SSLApi();
		}
		return instance;
	}

	/**
	 * Builds a PKCS#10 certificate request for the container's key, signed by the container.
	 *
	 * @return the request in PEM ("-----BEGIN CERTIFICATE REQUEST-----"), or null when the digest
	 *         id is unknown or the container fails to sign
	 */
	public byte[] createReq(X509RSACsrParam param) {
		String digest = param.md >= 0 && param.md < DIGESTS.length ? DIGESTS[param.md] : null;
		if (digest == null || param.n == null || param.e == null) {
			return null;
		}
		try {
			SubjectPublicKeyInfo key = new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new RSAPublicKey(new BigInteger(1, param.n), new BigInteger(1, param.e)));
			byte[] der = new PKCS10CertificationRequestBuilder(new X500Name(param.dn), key)
					.build(new ContainerSigner(digest, param.signer, (new BigInteger(1, param.n).bitLength() + 7) / 8))
					.getEncoded();
			StringWriter text = new StringWriter();
			PemWriter pem = new PemWriter(text);
			pem.writeObject(new PemObject("CERTIFICATE REQUEST", der));
			pem.close();
			return text.toString().getBytes("US-ASCII");
		} catch (Exception e) {
			Log.e(TAG, "createReq: " + e);
			return null;
		}
	}

	/**
	 * Decrypts a PKCS#1 v1.5 (type 2) block with the container's private key.
	 *
	 * @return the message, or null when the operation fails or the padding is wrong
	 */
	public byte[] privateKeyDecrypt(RSAKeyContainer container, byte[] data) {
		byte[] block = container.privateCalculate(data);
		if (block == null || block.length < 11 || block[0] != 0 || block[1] != 2) {
			return null;
		}
		int i = 2;
		while (i < block.length && block[i] != 0) {
			i++;
		}
		if (i < 10 || i == block.length) {
			return null;
		}
		byte[] out = new byte[block.length - i - 1];
		System.arraycopy(block, i + 1, out, 0, out.length);
		return out;
	}

	/** Signs with PKCS#1 v1.5 (type 1) through the container. */
	private static final class ContainerSigner implements ContentSigner {
		private final String digest;
		private final RSAKeyContainer container;
		private final int size;
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		ContainerSigner(String digest, RSAKeyContainer container, int size) {
			this.digest = digest;
			this.container = container;
			this.size = size;
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return new DefaultSignatureAlgorithmIdentifierFinder().find(digest + "withRSA");
		}

		@Override
		public OutputStream getOutputStream() {
			return data;
		}

		@Override
		public byte[] getSignature() {
			try {
				AlgorithmIdentifier alg = new AlgorithmIdentifier(
						new DefaultDigestAlgorithmIdentifierFinder().find(getAlgorithmIdentifier()).getAlgorithm(), DERNull.INSTANCE);
				String name = digest.startsWith("SHA") ? "SHA-" + digest.substring(3) : digest;
				byte[] info = new DigestInfo(alg, MessageDigest.getInstance(name).digest(data.toByteArray())).getEncoded("DER");
				byte[] sig = container.privateCalculate(HSM.packetPKCS1Data(info, size));
				if (sig == null) {
					throw new IllegalStateException("the container did not sign");
				}
				return sig;
			} catch (java.io.IOException | java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
