/*
 * Exercises named RSA key pairs in the safety-certification singleton and the key container that
 * reads them by name. It also covers the K21 serial-link commands with their callback-driven
 * transaction mode, and the HSM facade built on the same keys, all on the simulated K21 that
 * reset() clears after each test. The first test creates a key, signs through the container and
 * checks the result with a raw modPow, then exports and reimports the CRT parts. The second
 * replays framed server answers through a callback. The third runs the HSM key, CSR, cipher and
 * certificate-store paths under /data/yunsocsi and removes only what it created.
 */
package com.evretec.smartposapi.safetycerti;

import static com.evretec.smartposapi.ped.PedTest.des;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.RemoteException;

import com.evretec.SoSDKManager;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.serialnumber.SerialNumberOperation;
import com.evretec.smartposapi.terminal.PbpvKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import evretec.middleware.keys.SafetyKeyContainer;
import evretec.middleware.ssl.HSM;
import k21stub.K21Sim;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Safety certification's named keys, the key container on them, and the K21's SSL serial link
 * (SCSSL) with its main mode, on the K21 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyCertTest {

	/**
	 * Obtained through getInstance() rather than built per test, so whatever it keeps carries over
	 * between tests; only K21Sim is reset after each one.
	 */
	private final SafetyCertification sc = SafetyCertification.getInstance();

	/**
	 * Runs after every test so values set with K21Sim.set, such as terminal.tamper in two tests
	 * here, do not reach the next test.
	 */
	@After
	public void reset() {
		K21Sim.reset();
	}

	@Test
	public void namedKeyPairContainerAndCrtExportImport() throws Exception {
		byte[] name = "sc-test".getBytes();
		// The size argument is in bytes: 128 here yields the 1024-bit modulus and the private-key
		// length of 128 checked next.
		assertTrue(sc.createKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, 128, name));
		PbpvKeyPair pk = sc.getKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, name);
		assertEquals(1024, pk.getPublicKeyModelLength());
		// Exponent bytes 01 00 01 are 65537, the value the modPow check below raises to.
		assertArrayEquals(new byte[]{1, 0, 1}, pk.getPublicKeyExponent());
		assertEquals(128, sc.getPrivateKeyModelLength(name));
		// the container's private operation, checked with the public key
		SafetyKeyContainer c = new SafetyKeyContainer("sc-test");
		// A 128-byte block whose first byte stays 0 and whose other 127 bytes are 0xA5, so as an
		// unsigned number it is below 2^1016 and thus below the 1024-bit modulus, and the raw
		// private operation can round-trip it.
		byte[] block = new byte[128];
		Arrays.fill(block, 1, 128, (byte) 0xA5);
		// The private operation applies no padding, which is why raising its result to e mod n
		// must give back the block exactly.
		byte[] sig = c.privateCalculate(block);
		// The public key bytes are the modulus, read with signum 1 so that a set top bit does not
		// make it negative.
		BigInteger n = new BigInteger(1, pk.getPublicKey());
		assertEquals(new BigInteger(1, block), new BigInteger(1, sig).modPow(BigInteger.valueOf(65537), n));
		assertArrayEquals(pk.getPublicKey(), c.getN());
		assertEquals(1024, c.getKeySize());
		assertEquals(3, c.getRandom(3).length);
		// a certificate set under the key's name (the key index) is what the container reads
		byte[] cert = "-----BEGIN CERTIFICATE-----".getBytes();
		// Status 0 means the set succeeded; the container then finds this certificate through the
		// same name it was built with.
		assertEquals(0, sc.certificateAccess(SafetyCertification.ACCESSMODE_SET, cert, name).getStatus());
		assertArrayEquals(cert, c.getCertData());
		// CRT export, import under another name: the same private key
		RSAPrivateCrtKeySpec spec = sc.getRsaPrivateCrtKey(name);
		assertEquals(n, spec.getModulus());
		// A valid CRT export must have p times q equal to the modulus of the stored key.
		assertEquals(n, spec.getPrimeP().multiply(spec.getPrimeQ()));
		assertEquals(0, sc.loadRsaPrivateCrtKey("sc-copy".getBytes(), spec));
		// Raw RSA is deterministic, so the same signature bytes show that the imported key carries
		// the same private exponent, not only the same modulus.
		assertArrayEquals(sig, new SafetyKeyContainer("sc-copy").privateCalculate(block));
		// Delete answers true only while the key exists; a second delete of the same name reports
		// false.
		assertTrue(sc.deletePrivateKey(name));
		assertFalse(sc.deletePrivateKey(name));
		// an unknown name: status 02 and no data
		assertEquals(2, sc.getKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, name).getStatus());
		assertEquals(2, sc.privateKeyOperation(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, (byte) 1, name, block).getStatus());
		assertEquals(2, sc.certificateAccess(SafetyCertification.ACCESSMODE_GET, null, name).getStatus());
		// The container built before the delete looks the key up by name on each call, so once the
		// name is gone it answers with an empty array instead of throwing.
		assertEquals(0, c.privateCalculate(block).length);
	}

	@Test
	public void scsslCommandsAndMainModeTransactions() throws Exception {
		SCSSL ssl = SCSSL.getInstance();
		assertNotNull(ssl);
		// The acknowledgement to the K21 comes first, before any other command in this sequence.
		assertTrue(ssl.readyACKToK21());
		assertArrayEquals("ping".getBytes(), ssl.echo("ping".getBytes()));
		assertEquals(8, ssl.getRandom((byte) 8).length);
		// getRandom takes its count as a byte, which cannot hold 300, so the int-taking getRandom2
		// covers the larger request.
		assertEquals(300, ssl.getRandom2(300).length);
		// The self test is expected to return the SM3 digest of its argument; here that digest is
		// computed locally over the four ASCII bytes of self.
		SM3Digest d = new SM3Digest();
		d.update("self".getBytes(), 0, 4);
		byte[] digest = new byte[32];
		d.doFinal(digest, 0);
		assertArrayEquals(digest, ssl.testK21SPOOM("self"));
		// An empty argument gives null instead of a digest.
		assertNull(ssl.testK21SPOOM(""));
		K21Sim.set("terminal.tamper", "1");
		assertArrayEquals(new byte[]{1}, ssl.getAttacksta());
		// The attack state latches: after the simulated tamper value is reset, getAttacksta still
		// reports 1 until clearAttacksta is called.
		K21Sim.reset();
		assertArrayEquals(new byte[]{1}, ssl.getAttacksta());
		ssl.clearAttacksta();
		assertArrayEquals(new byte[]{0}, ssl.getAttacksta());

		// the server: what the K21 sent it, its answers (2-byte length, status, text)
		List<byte[]> toServer = new ArrayList<>();
		List<String> results = new ArrayList<>();
		// A one-slot array so the anonymous callback reads from whichever answer stream the test
		// puts in place before each transaction.
		ByteArrayInputStream[] fromServer = {answer(0, "SIGNED")};
		ssl.setCallback(new SCSSLK21MainModeCallback() {
			@Override
			public boolean onSendCallback(byte[] data) {
				// Every outgoing message is kept in order so the test can inspect the one sent for
				// consume.
				return toServer.add(data);
			}

			@Override
			public void onReceiveCallback(int length, byte[] data) {
				// Fills the buffer from the current answer frame; the library decides how many
				// bytes it asks for on each call.
				fromServer[0].read(data, 0, length);
			}

			@Override
			public void onResultCallback(boolean isSuccess, byte[] data) {
				// Each result is recorded as flag and text, e.g. true:SIGNED for the status-0
				// answer.
				results.add(isSuccess + ":" + new String(data, StandardCharsets.US_ASCII));
			}
		});
		assertTrue(ssl.sign());
		fromServer[0] = answer(5, "DECLINED");
		// The transaction call returns true even when the server declines; the decline shows only
		// as false in the result callback, as the status-5 DECLINED answer does.
		assertTrue(ssl.consume("12.00"));
		fromServer[0] = answer(0, "PIN OK");
		assertTrue(ssl.passthroughToK21("A103", "1234".getBytes()));
		assertEquals(Arrays.asList("true:SIGNED", "false:DECLINED", "true:PIN OK"), results);
		// The second message sent is the one for consume; the first went out for sign.
		assertEquals("A102" + "31322E3030", com.evretec.utils.StringUtil.byte2HexStr(toServer.get(1)));
		// An unknown command code with null data is refused with false rather than an exception.
		assertFalse(ssl.passthroughToK21("A1FF", null));
		assertTrue(ssl.exitK21MainPro());
	}

	@Test
	public void hsmKeyPairCsrCipherAndCertificateStore() throws Exception {
		File data = new File("/data"), root = new File("/data/yunsocsi");
		// made records the topmost folder this test creates: /data when absent, else
		// /data/yunsocsi when absent, else null, in which case cleanup removes only paths not in
		// before.
		File made = !data.exists() ? data : !root.exists() ? root : null;
		root.mkdirs();
		// Snapshot of the paths already under the store root, so the finally block leaves them
		// alone.
		Set<Path> before = walk(root).collect(Collectors.toSet());
		try {
			Application app = RuntimeEnvironment.getApplication();
			// HSM reaches the device through this system service; it answers normally until it is
			// replaced further down with one that throws.
			shadowOf(app).setSystemService("SoSDKService", new SoSDKManager());
			HSM hsm = HSM.getInstance(app);
			assertEquals(0, hsm.generateKeyPair("terminal", 2048));
			String real = HSM.getPrivateKeyName("terminal");
			// The HSM stores the key under a derived name, K_ plus six hex digits, and that name
			// is what the safety-certification API is queried with.
			assertTrue(real, real.matches("K_[0-9A-F]{6}"));
			PbpvKeyPair pk = sc.getKeyPair(SafetyCertification.ALGORITHM_IDENTIFIER_RSA, real.getBytes());
			BigInteger n = new BigInteger(1, pk.getPublicKey());
			assertEquals(2048, n.bitLength());
			// the CSR parses and verifies with the key's public key
			byte[] csr = hsm.generateCSR("terminal");
			PKCS10CertificationRequest req = (PKCS10CertificationRequest) new PEMParser(
					new StringReader(new String(csr, StandardCharsets.US_ASCII))).readObject();
			// The signature is checked with the public key embedded in the request; the modulus
			// assertion that follows ties that key to the stored key pair.
			assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
			assertEquals("CN=EVRETEC CA,O=EVRETEC,C=CN", req.getSubject().toString());
			assertEquals(n, org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(
					req.getSubjectPublicKeyInfo().parsePublicKey()).getModulus());
			// encrypt: the private operation on a PKCS#1 type-1 block; decrypt: a host's encryption
			byte[] block = new BigInteger(1, hsm.encrypt("terminal", "data".getBytes())).modPow(BigInteger.valueOf(65537), n).toByteArray();
			assertEquals("01FF", com.evretec.utils.StringUtil.byte2HexStr(Arrays.copyOf(block, 2)));
			assertEquals("0064617461", com.evretec.utils.StringUtil.byte2HexStr(Arrays.copyOfRange(block, block.length - 5, block.length)));
			// Encrypting with the standard JCE PKCS#1 v1.5 cipher under the same modulus and
			// exponent checks that decrypt removes type-2 padding and returns the original bytes.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(65537))));
			assertArrayEquals("secret".getBytes(), hsm.decrypt("terminal", rsa.doFinal("secret".getBytes())));
			// Every log line Robolectric captured is scanned for the hex string of the plaintext.
			for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
				assertFalse("the plain text is not logged", log.msg.contains("736563726574"));
			}
			// the certificate store
			byte[] der = "a DER certificate".getBytes();
			// Root certificates are filed by type and name; DER goes in, comes out as DER or as
			// PEM, and after deletion a get returns null.
			assertTrue(hsm.injectRootCertificate(HSM.CERT_TYPE_APP_ROOT, "root1", der, HSM.CERT_FORMAT_DER));
			assertTrue(Arrays.asList(hsm.queryCertificates(HSM.CERT_TYPE_APP_ROOT)).contains("root1"));
			assertArrayEquals(der, hsm.getCertificate(HSM.CERT_TYPE_APP_ROOT, "root1", HSM.CERT_FORMAT_DER));
			assertTrue(new String(hsm.getCertificate(HSM.CERT_TYPE_APP_ROOT, "root1", HSM.CERT_FORMAT_PEM)).startsWith("-----BEGIN CERTIFICATE-----"));
			assertTrue(hsm.deleteCertificate(HSM.CERT_TYPE_APP_ROOT, "root1"));
			assertNull(hsm.getCertificate(HSM.CERT_TYPE_APP_ROOT, "root1", HSM.CERT_FORMAT_DER));
			// A public-key certificate is filed under its second argument, term 7, not under the
			// CA name, and is read back with CERT_TYPE_PUBLIC_KEY.
			assertTrue(hsm.injectPublicKeyCertificate("CA-1", "term 7", der, HSM.CERT_FORMAT_DER));
			assertArrayEquals(der, hsm.getCertificate(HSM.CERT_TYPE_PUBLIC_KEY, "term 7", HSM.CERT_FORMAT_DER));
			assertTrue(new String(hsm.getCertificate(HSM.CERT_TYPE_PUBLIC_KEY, "term 7", HSM.CERT_FORMAT_PEM)).startsWith("-----BEGIN CERTIFICATE-----"));
			// The PEM file must be rw-r--r-- and, in the loop, its folders rwxr-xr-x, so only the
			// owner can write to them.
			assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(
					new File(root, "CERT_PEM/PUBLIC_KEY/term 7.pem").toPath())));
			for (String dir : new String[] {"CERT_PEM", "CERT_PEM/PUBLIC_KEY"}) {
				assertEquals("no app may replace a certificate", "rwxr-xr-x",
						PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, dir).toPath())));
			}
			// tamper state, random, properties, encrypted unique code
			assertFalse(hsm.isTampered());
			K21Sim.set("terminal.tamper", "2");
			// A tamper value of 2 also counts as tampered, as 1 did for getAttacksta earlier.
			assertTrue(hsm.isTampered());
			// A service whose status call throws RemoteException must surface as an SDKException
			// with the first communicate-error code, never as an untampered answer.
			shadowOf(app).setSystemService("SoSDKService", new SoSDKManager() {
				@Override
				public boolean getK21SecurityStatus() throws RemoteException {
					throw new RemoteException("the service died");
				}
			});
			try {
				hsm.isTampered();
				fail("a failed service is no answer");
			} catch (SDKException e) {
				assertEquals(SDKException.COMMUNICATE_ERROR_OTHER[0], e.getErrCode());
			}
			assertEquals(8, hsm.generateRandom(8).length);
			HSM.setProperty("owner", "bank");
			assertEquals("bank", HSM.getProperty("owner"));
			byte[] rootKey = com.evretec.utils.StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF");
			SerialNumberOperation sno = SerialNumberOperation.getInstance();
			// The key check value is the first four bytes of the root key's triple-DES ECB
			// encryption of eight zero bytes.
			assertTrue(sno.loadEnctyptSnKey(SerialNumberOperation.TERMINAL_MODEL_I80, SerialNumberOperation.ALGORITHM_IDENTIFIES_DES,
					"I80SN0000042".getBytes(), rootKey, Arrays.copyOf(des("DESede/ECB", rootKey, new byte[8], true), 4)));
			// Expected code: the prefix 12 joined to the 12-character serial number gives 14
			// bytes, two zero bytes pad it to 16, two DES blocks, which are then triple-DES ECB
			// encrypted under the root key.
			assertArrayEquals(des("DESede/ECB", rootKey, "12I80SN0000042\0\0".getBytes(), true), hsm.getEncryptedUniqueCode(
					SerialNumberOperation.ALGORITHM_IDENTIFIES_DES, SerialNumberOperation.TERMINAL_MODEL_I80, "12".getBytes()));
			assertTrue(hsm.deleteKeyPair("terminal"));
		} finally {
			try (Stream<Path> all = walk(made != null ? made : root)) {
				// Reverse path order puts children before their parents, so files go before
				// folders; if this test made the top folder the whole tree goes, otherwise only
				// paths missing from before.
				all.filter(p -> made != null || !before.contains(p)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	private static Stream<Path> walk(File dir) throws IOException {
		// Files.walk keeps directory handles open until the stream is closed, which the finally
		// block does with try-with-resources.
		return Files.walk(dir.toPath());
	}

	/**
	 * Builds one server answer frame: two length bytes counting the status and the text, then the
	 * status, then the ASCII text; e.g. answer(0, "SIGNED") is 00 07 00 followed by six letters.
	 * The high length byte is always 0, so the text must stay under 255 characters.
	 */
	private static ByteArrayInputStream answer(int status, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(1 + text.length());
		o.write(status);
		o.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
		return new ByteArrayInputStream(o.toByteArray());
	}
}
