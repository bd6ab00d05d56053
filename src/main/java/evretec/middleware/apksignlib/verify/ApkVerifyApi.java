package evretec.middleware.apksignlib.verify;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * APK签名校验
 * <p>Checks an apk's JAR signature (META-INF/*.SF and the signature block) against a CA's public
 * key: every file of the apk must be signed, unchanged since, by a certificate that the CA issued
 * (directly, or through the chain the signature carries).
 */
public class ApkVerifyApi {

	/**
	 * @param apkPath the apk
	 * @param caPk the CA's public key: PEM ("-----BEGIN PUBLIC KEY-----"...) or its Base64 body
	 *            (X.509 SubjectPublicKeyInfo, RSA or EC)
	 * @param type the signature scheme: 0, the JAR signature (the only one checked)
	 * @param checkAll true: every file must be signed (the only check made)
	 * @return true when the apk is signed as said; false when a file is unsigned, changed, or
	 *         signed by a certificate the CA did not issue
	 * @throws Exception when the apk or the key can't be read
	 */
	public boolean ApkVerifyWithCapkString(String apkPath, String caPk, int type, boolean checkAll)
			throws Exception {
		PublicKey ca = readKey(caPk);
		boolean any = false;
		try (JarFile jar = new JarFile(apkPath, true)) {
			byte[] buf = new byte[8192];
			for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
				JarEntry e = en.nextElement();
				if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(e)) {
					while (in.read(buf) > 0) {
						// reading to the end checks the entry's digest
					}
				} catch (SecurityException changed) {
					return false;
				}
				if (!issuedBy(e.getCodeSigners(), ca)) {
					return false;
				}
				any = true;
			}
		}
		return any;
	}

	private static boolean issuedBy(CodeSigner[] signers, PublicKey ca) {
		if (signers == null) {
			return false;
		}
		for (CodeSigner s : signers) {
			List<? extends Certificate> chain = s.getSignerCertPath().getCertificates();
			for (int i = 0; i < chain.size(); i++) {
				X509Certificate c = (X509Certificate) chain.get(i);
				if (verifies(c, ca)) {
					return true;
				}
				if (i + 1 == chain.size() || !verifies(c, chain.get(i + 1).getPublicKey())) {
					break;
				}
			}
		}
		return false;
	}

	private static boolean verifies(X509Certificate c, PublicKey key) {
		try {
			c.verify(key);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static PublicKey readKey(String pem) throws Exception {
		byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")
				.replaceAll("\\s", ""));
		X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
		try {
			return KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception notRsa) {
			return KeyFactory.getInstance("EC").generatePublic(spec);
		}
	}
}
