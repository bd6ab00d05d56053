/*
 * Exercises GMAlgorithm, Dukpt and GMSSL against K21Sim, and checks each result against a fixed
 * expected value or against the same computation done on the host. The host side uses
 * BouncyCastle, PedTest's JDK-based des, xor and hex helpers, and the local key(counter)
 * derivation. Every test leaves state in K21Sim, which reset() clears after each one. In the DUKPT
 * test each encrypting call moves the KSN counter up by one, so the expected KSNs and the key(n)
 * indices follow the exact order of the calls. The GM-SSL test routes GMSSL's bytes through an
 * IDataTransceiver that writes to a loopback socket connected to GmSslPeer.
 */
package com.evretec.smartposapi.gmalgorithm;

import static com.evretec.smartposapi.ped.PedTest.des;
import static com.evretec.smartposapi.ped.PedTest.hex;
import static com.evretec.smartposapi.ped.PedTest.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evretec.exception.PINPADException;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.smartposapi.ped.MACResult;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.smartposapi.terminal.K21UpdateTest;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import k21stub.GmSslPeer;
import k21stub.K21Sim;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GM algorithms, DUKPT and GM-SSL jobs on the K21 stand-in, each result checked against a
 * published vector or the same computation on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	/**
	 * JUnit builds a new test instance per test method, so each test gets its own GMAlgorithm.
	 */
	private final GMAlgorithm gm = new GMAlgorithm();

	@After
	public void reset() {
		// Clears simulator settings such as card.present and any loaded DUKPT key, so that no test
		// depends on another test's leftovers.
		K21Sim.reset();
	}

	@Test
	public void sm3Sm4AndSm1() throws Exception {
		// init must report success before the SM calls below are meaningful.
		assertTrue(gm.init());
		// SM3 of the three ASCII bytes "abc" must equal a fixed 32-byte digest.
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
				StringUtil.byte2HexStr(gm.SM3("abc".getBytes())));
		// GB/T 32907 example: key = plain = 0123...3210
		byte[] key = hex("0123456789ABCDEFFEDCBA9876543210");
		assertEquals("681EDF34D206965E86B3E94F536E4246", StringUtil.byte2HexStr(gm.SM4((byte) 0, (byte) 0, key, key, null)));
		assertEquals("681EDF34D206965E86B3E94F536E4246", StringUtil.byte2HexStr(gm.SM4CalculateMAC(key, key, new byte[16])));
		// 32 bytes give exactly two SM4 blocks, so no padding question arises.
		byte[] data = "thirty-two bytes of plain text!!".getBytes();
		byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
		byte[] cbc = gm.SM4((byte) 0, (byte) 1, key, data, iv);
		// The second CBC block is chained to the first, so it must differ from the second ECB
		// block; equal blocks would mean the IV and chaining were ignored.
		assertFalse(Arrays.equals(Arrays.copyOfRange(cbc, 16, 32), Arrays.copyOfRange(gm.SM4((byte) 0, (byte) 0, key, data, null), 16, 32)));
		// Decrypting with the same key and IV must return the original 32 bytes.
		assertArrayEquals(data, gm.SM4((byte) 1, (byte) 1, key, cbc, iv));
		// SM1 stood in by SM4: encrypt, then decrypt
		byte[] sm1 = gm.SM1((byte) 0, (byte) 0, key, data);
		// Here the second byte picks the direction, so only the encrypt-then-decrypt round trip is
		// checked, not a fixed ciphertext.
		assertArrayEquals(data, gm.SM1((byte) 0, (byte) 1, key, sm1));
		assertEquals(16, gm.getRandom(16).length);
		GMInfo info = gm.getGMVersion();
		// The version and serial number are whatever K21Sim reports, compared as exact strings.
		assertEquals("GM.V1.0.0", info.getGmVersion());
		assertEquals("4B32314D0001", info.getGmSN());
	}

	@Test
	public void sm2SignatureVerifiesOnTheHost() throws Exception {
		SM2KeyPair kp = gm.SM2CreateKeys();
		byte[] id = "1234567812345678".getBytes();
		byte[] msg = "message digest".getBytes();
		// SM2SignPre yields 64 bytes whose two 32-byte halves, together with the message, are what
		// SM2GetSignDigest needs to produce the 32-byte digest e.
		byte[] z = gm.SM2SignPre(id, kp.getPublicKey());
		byte[] e = gm.SM2GetSignDigest(Arrays.copyOf(z, 32), Arrays.copyOfRange(z, 32, 64), msg);
		byte[] sig = gm.SM2Sign(e, kp.getPrivateKey(), new byte[0], kp.getPublicKey());
		// BouncyCastle derives its own digest from the ID and message, so a match shows that the
		// device-side digest and signature agree with an independent implementation.
		assertTrue(hostVerify(kp.getPublicKey(), id, msg, sig));
		// Changing one letter of the message must make host verification fail.
		assertFalse(hostVerify(kp.getPublicKey(), id, "message digesT".getBytes(), sig));
		byte[] r = Arrays.copyOf(sig, 32), s = Arrays.copyOfRange(sig, 32, 64);
		assertTrue(gm.SM2CheckSign(e, r, s, kp.getPublicKey(), new byte[0]));
		assertTrue(gm.SM2CheckSignPre(r, s, kp.getPublicKey()));
		// Flipping the lowest bit of the digest's first byte must make the device check fail, so
		// the check really depends on e.
		e[0] ^= 1;
		assertFalse(gm.SM2CheckSign(e, r, s, kp.getPublicKey(), new byte[0]));
		// SM2 encryption under the public key, decryption with the private key
		byte[] c = gm.SM2((byte) 0, (byte) 0, kp.getPublicKey(), msg);
		// The ciphertext is 97 bytes longer than the message: a 65-byte uncompressed point plus a
		// 32-byte SM3 hash.
		assertEquals(msg.length + 97, c.length);
		// A first byte of 1 decrypts, here with the private key.
		assertArrayEquals(msg, gm.SM2((byte) 1, (byte) 0, kp.getPrivateKey(), c));
	}

	@Test
	public void gmFirmwareDownloadedThenApplied() throws Exception {
		// Result collects the asynchronous download callback, and await blocks until that callback
		// arrives.
		K21UpdateTest.Result r = new K21UpdateTest.Result();
		// 3000 zero bytes are enough for the download path to report success.
		gm.downloadGM(new ByteArrayInputStream(new byte[3000]), r);
		assertEquals(Boolean.TRUE, r.await().success);
		// The mode reads 0 after the download, and 1 only once updateGM has returned 0.
		assertEquals(0, gm.gmDownloadMode());
		assertEquals(0, gm.updateGM());
		assertEquals(1, gm.gmDownloadMode());
	}

	/**
	 * Verifies an SM2 signature with BouncyCastle on the curve sm2p256v1, using a device-format
	 * 64-byte X||Y public key and a 64-byte r||s signature.
	 */
	private static boolean hostVerify(byte[] pub, byte[] id, byte[] msg, byte[] sig) {
		X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
		byte[] point = new byte[65];
		// decodePoint expects an encoded point, so the 0x04 prefix marks the 64 copied bytes as an
		// uncompressed X||Y pair.
		point[0] = 4;
		System.arraycopy(pub, 0, point, 1, 64);
		// PlainDSAEncoding reads the signature as fixed-width r||s rather than DER.
		SM2Signer v = new SM2Signer(PlainDSAEncoding.INSTANCE);
		// false puts the signer in verify mode, and ParametersWithID makes it compute the ID-based
		// prefix hash itself.
		v.init(false, new ParametersWithID(new ECPublicKeyParameters(p.getCurve().decodePoint(point), new ECDomainParameters(p)), id));
		v.update(msg, 0, msg.length);
		return v.verifySignature(sig);
	}

	@Test
	public void rsaPrivateThenPublicReturnsTheInput() throws Exception {
		// A 1024-bit key gives a 128-byte modulus and the exponent 65537, encoded as 01 00 01.
		RSAKeyPair kp = gm.createRSAKeyPair(1024);
		byte[] n = kp.getPublicKey(), e = kp.getPublicKeyExponent();
		assertEquals(128, n.length);
		assertArrayEquals(new byte[]{1, 0, 1}, e);
		byte[] data = new byte[128];
		// Byte 0 stays zero, so the input's integer value is below any 1024-bit modulus, whose top
		// byte is at least 0x80.
		Arrays.fill(data, 1, 128, (byte) 0x5A);
		byte[] signed = gm.RSAPrivateKeyComputation(data, n, kp.getPrivateKey(), e);
		assertArrayEquals(data, gm.RSAPublicKeyComputation(signed, n, e));
		// Checks raw, unpadded RSA: signed^e mod n must equal the input exactly.
		assertEquals(new BigInteger(1, data), new BigInteger(1, signed).modPow(new BigInteger(1, e), new BigInteger(1, n)));
		// The variant that takes the whole key pair must produce byte-for-byte the same output.
		assertArrayEquals(signed, gm.RSAPrivateKeyComputationCTR(kp, data));
	}

	// ---- DUKPT (ANSI X9.24-1 test keys: IPEK of BDK 0123...3210 and KSN FFFF9876543210E00000) ----

	static final byte[] IPEK = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
	/**
	 * The low 21 bits of the KSN hold the transaction counter; for this KSN they are zero, so the
	 * first encrypting call yields counter 1.
	 */
	static final byte[] KSN = hex("FFFF9876543210E00000");

	@Test
	public void dukptPinBlockAndMacAfterX924() throws Exception {
		Dukpt d = Dukpt.getInstance();
		try {
			// A wrong check value must throw rather than load, with error code "03".
			d.loadDukptKey((byte) 1, (byte) 0, (byte) 1, IPEK, KSN, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
			fail("a check value that differs loads");
		} catch (PINPADException e) {
			assertEquals("03", e.getErrCode());
		}
		// The expected check value is the full 8-byte 3DES encryption of a zero block under the
		// IPEK, not a 3-byte prefix.
		byte[] kcv = des("DESede/ECB", IPEK, new byte[8], true);
		assertArrayEquals(kcv, d.loadDukptKey((byte) 1, (byte) 0, (byte) 1, IPEK, KSN, kcv.clone()));
		assertTrue(d.isDukptKeyExist((byte) 1));
		// Loading does not move the counter.
		assertEquals("FFFF9876543210E00000", StringUtil.byte2HexStr(d.getCurrentukptKsn()));
		// PIN 1234, PAN 4012345678909: clear block 041274EDCBA9876F; X9.24's encrypted blocks
		PinResult p1 = d.encryptPinblockEcb(1, "041274EDCBA9876F", (byte) 0);
		assertEquals("1B9C1845EB993A7A", p1.getPinBlock());
		assertEquals("FFFF9876543210E00001", p1.getKSN());
		// A single-block CBC with a zero IV equals ECB, so the different expected block comes only
		// from the counter advancing to 2.
		PinResult p2 = d.encryptPinblockCbc(1, "041274EDCBA9876F", new byte[8], (byte) 0);
		assertEquals("10A01C8D02C69107", p2.getPinBlock());
		assertEquals("FFFF9876543210E00002", p2.getKSN());
		byte[] in = "4012345678909D98".getBytes(StandardCharsets.US_ASCII);
		// The MAC input is the 16 ASCII bytes, passed as hex; this call advances the counter to 3.
		MACResult mac = d.calculateMAC((byte) 1, (byte) 0, StringUtil.byte2HexStr(in), new byte[8], (byte) 0, (byte) 0, true);
		assertEquals("FFFF9876543210E00003", mac.getKSN());
		ISO9797Alg3Mac ref = new ISO9797Alg3Mac(new DESEngine());
		// The reference retail MAC (ISO 9797-1 algorithm 3 over DES) uses key(3) XORed with the
		// fixed mask shown, so it checks both the key derivation and the MAC variant.
		ref.init(new KeyParameter(xor(key(3), hex("000000000000FF00000000000000FF00"))));
		ref.update(in, 0, 16);
		byte[] expect = new byte[8];
		ref.doFinal(expect, 0);
		assertEquals(StringUtil.byte2HexStr(expect), mac.getMAC());
		Dukpt.EncryptDataResult enc = d.encryptData((byte) 1, (byte) 1, (byte) 0, "0102030405060708", new byte[8]);
		assertEquals("FFFF9876543210E00004", enc.getKSN());
		// The data key is key(4) XORed with a different fixed mask; a 3DES ECB decryption of the
		// returned ciphertext must give back the eight input bytes.
		byte[] dataKey = xor(key(4), hex("0000000000FF00000000000000FF0000"));
		assertEquals("0102030405060708", StringUtil.byte2HexStr(des("DESede/ECB", dataKey, hex(enc.getCiphertext()), false)));
		// a swipe's encrypted tracks (the stand-in's track key), with the KSN
		K21Sim.set("card.present", "swipe");
		CardInfo card = d.readTrackDataWithEncrypted((byte) 0, new byte[10], (byte) 1, (byte) 0, (byte) 1, null, false);
		// The encrypted track 2 must be one or more whole 8-byte blocks in upper-case hex.
		assertTrue(card.getEncryptedTk2(), card.getEncryptedTk2().matches("([0-9A-F]{16})+"));
		// Reading tracks leaves the KSN at counter 4, so it does not consume a key.
		assertEquals("FFFF9876543210E00004", card.getDupktKSN());
		d.delDukptKey((byte) 1);
		assertFalse(d.isDukptKeyExist((byte) 1));
		// The key is loaded again so the next lines show that formatKeyArea also wipes DUKPT
		// slots.
		d.loadDukptKey((byte) 1, (byte) 0, (byte) 1, IPEK, KSN, kcv.clone());
		assertTrue(Ped.getInstance().formatKeyArea());
		assertFalse(d.isDukptKeyExist((byte) 1));
	}

	/** @return X9.24's key of the counter, derived here from the IPEK as the standard gives it */
	private static byte[] key(int counter) throws Exception {
		// Derives the DUKPT key for a counter by starting from the IPEK and applying one
		// derivation step per set counter bit, from high to low. For example, key(3) takes two
		// steps: first with the register ending in counter 2, then with it ending in 3.
		byte[] k = IPEK.clone();
		// Takes the KSN's last 8 bytes and clears their 21 counter bits, so counter bits can be
		// set one at a time below.
		long reg = new BigInteger(1, Arrays.copyOfRange(KSN, 2, 10)).longValue() & ~0x1FFFFFL;
		// Walks the 21 counter bits from bit 20 down to bit 0.
		for (int bit = 0x100000; bit > 0; bit >>= 1) {
			if ((counter & bit) != 0) {
				reg |= bit;
				byte[] r = BigInteger.valueOf(reg).toByteArray();
				// With this KSN the register's top byte is 0x98, so the long is negative and
				// toByteArray gives exactly 8 bytes; the copy keeps the last 8.
				r = Arrays.copyOfRange(r, r.length - 8, r.length);
				byte[] right = Arrays.copyOfRange(k, 8, 16);
				byte[] k2 = xor(k, hex("C0C0C0C000000000C0C0C0C000000000"));
				// New right half = DES under the left half of (register XOR right half), XORed
				// again with the right half.
				byte[] nr = xor(des("DES/ECB", Arrays.copyOf(k, 8), xor(r, right), true), right);
				// The same step under the masked key k2 gives the new left half.
				byte[] nl = xor(des("DES/ECB", Arrays.copyOf(k2, 8), xor(r, Arrays.copyOfRange(k2, 8, 16)), true), Arrays.copyOfRange(k2, 8, 16));
				k = new byte[16];
				System.arraycopy(nl, 0, k, 0, 8);
				System.arraycopy(nr, 0, k, 8, 8);
			}
		}
		return k;
	}

	// ---- GM-SSL through a peer on loopback ----

	@Test
	public void gmSslSendsThroughAPeerAndReceivesTheReply() throws Exception {
		// The same small temp file serves as CA, public key and private key, since only path
		// handling is exercised.
		File ca = File.createTempFile("gmssl-ca", ".pem");
		Files.write(ca.toPath(), "CA".getBytes());
		// The peer answers each message with "pong:" followed by that message; the socket is the
		// path GMSSL's bytes travel over.
		try (GmSslPeer peer = new GmSslPeer(m -> ("pong:" + new String(m, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			 Socket s = new Socket(InetAddress.getLoopbackAddress(), peer.port())) {
			GMSSL ssl = GMSSL.getInstance();
			assertTrue(ssl.addCACertificate(ca.getPath()));
			assertTrue(ssl.setPublicKey(ca.getPath()));
			assertTrue(ssl.setPrivateKey(ca.getPath()));
			assertTrue(ssl.setCaPassword("secret".getBytes()));
			// A path that does not exist must be refused.
			assertFalse(ssl.addCACertificate(ca.getPath() + ".none"));
			StringBuilder wire = new StringBuilder();
			ssl.setDataTransceiver(new IDataTransceiver() {
				@Override
				public void send(byte[] data) {
					try {
						wire.append(new String(data, StandardCharsets.ISO_8859_1));
						OutputStream o = s.getOutputStream();
						o.write(data);
						o.flush();
					} catch (IOException e) {
						// send declares no checked exception, so socket failures are rethrown
						// unchecked.
						throw new IllegalStateException(e);
					}
				}

				@Override
				public int read(byte[] data, int len, int timeoutSec) {
					try {
						// The timeout is given in seconds, but the socket takes milliseconds.
						s.setSoTimeout(timeoutSec * 1000);
						// readFully returns only after len bytes have arrived; a timeout or end of
						// stream surfaces as an IOException and becomes -1.
						new DataInputStream(s.getInputStream()).readFully(data, 0, len);
						return len;
					} catch (IOException e) {
						return -1;
					}
				}
			});
			// The connection is made with a null argument.
			assertTrue(ssl.SSLConnection(null));
			assertTrue(ssl.SSLSend("hello".getBytes()));
			byte[] reply = new byte[10];
			// "pong:hello" is exactly 10 bytes, so the full request is satisfied.
			assertEquals(GMSSL.GMSSL_RECEIVE_OK, ssl.SSLReceive(reply, 10, 10));
			assertEquals("pong:hello", new String(reply, StandardCharsets.UTF_8));
			assertTrue(ssl.SSLSend("hi".getBytes()));
			// "pong:hi" is only 7 bytes, so asking for 10 cannot complete and reports the
			// other-exception code.
			assertEquals("less came than asked for", GMSSL.GMSSL_RECEIVE_OTHER_EXCEPTION, ssl.SSLReceive(reply, 10, 10));
			assertEquals("hello", new String(peer.received.get(0), StandardCharsets.UTF_8));
			// The peer got "hello" in clear, but the recorded wire bytes must not contain it, so
			// the payload travelled encrypted.
			assertFalse(wire.toString(), wire.toString().contains("hello"));
			ssl.SSLDisConnection();
		} finally {
			// The temp file is removed whether or not the test passes.
			ca.delete();
		}
	}
}
