/*
 * Tests Ped's key loading, PIN blocks, MACs, DES jobs and random numbers against K21Sim, comparing
 * each result with the same computation done on the host with JDK ciphers. The static constants
 * and helpers (des, xor, hex, kcv, format0, loadKeys, loadMasterAndPinKey) are public or
 * package-visible so that other tests, such as SecurityTest, can reuse them. clean() resets K21Sim
 * and formats the key area before each test, so every test starts with no keys. loadKeys builds
 * the usual chain: transport key in clear, master key 1 encrypted under it, then work key 1
 * encrypted under the master key.
 */
package com.evretec.smartposapi.ped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evretec.exception.PINPADException;
import com.evretec.utils.StringUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import k21stub.K21Sim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ped's key and crypto jobs on the K21 stand-in, each result checked against the same computation
 * done on the host with the JDK.
 */
@RunWith(RobolectricTestRunner.class)
public class PedTest {

	public static final byte[] TK = hex("0123456789ABCDEFFEDCBA9876543210");
	static final byte[] MK = hex("1111111111111111222222222222222A");
	public static final byte[] PK = hex("3333333333333333444444444444444C");
	static final byte[] MAK = hex("5555555555555555666666666666666E");
	/**
	 * For format 0 the 12 digits before the check digit are used, here "588012345678".
	 */
	static final String PAN = "6225880123456789";
	static final byte[] ZERO8 = new byte[8];

	private final Ped ped = Ped.getInstance();

	@Before
	public void clean() throws Exception {
		K21Sim.reset();
		// Formatting after the reset ensures that no key slot carries over into this test.
		assertTrue(ped.formatKeyArea());
	}

	@After
	public void reset() {
		K21Sim.reset();
	}

	/** Transport key in clear, master key 1 under it (CBC), work key 1 of a type under the master. */
	static void loadKeys(byte workType, byte[] work) throws Exception {
		Ped ped = Ped.getInstance();
		// The check value for the plain transport key is the full 8-byte 3DES encryption of a zero
		// block.
		assertTrue(ped.loadPlainKEK((byte) 1, TK, des("DESede/ECB", TK, ZERO8, true)));
		assertTrue(ped.loadEncryptMKey(Ped.KEK_TYPE_TRANS_ENCTYPT_MASTER, (byte) 1,
				StringUtil.byte2HexStr(des("DESede/CBC", TK, MK, true)), 1, kcv(MK), true));
		assertTrue(ped.loadWorkKey((byte) 1, workType, StringUtil.byte2HexStr(des("DESede/ECB", MK, work, true)), kcv(work)));
	}

	/** Master key 1 in clear (loadTMK), PIN key 1 under it. */
	public static void loadMasterAndPinKey() throws Exception {
		Ped ped = Ped.getInstance();
		// Loads master key 1 in clear, unlike loadKeys, which loads it encrypted under the
		// transport key.
		assertTrue(ped.loadTMK((byte) 1, false, StringUtil.byte2HexStr(MK), kcv(MK)));
		assertTrue(ped.loadWorkKey((byte) 1, Ped.WORK_KEY_TYPE_PIN_KEY, StringUtil.byte2HexStr(des("DESede/ECB", MK, PK, true)), kcv(PK)));
	}

	@Test
	public void pinBlockUnderKeysLoadedUnderTransportKey() throws Exception {
		loadKeys(Ped.WORK_KEY_TYPE_PIN_KEY, PK);
		String block = ped.encryptPIN(1, Ped.KEYS_TYPE_MK_SK, Ped.ALGORITHMTYPE_USE_PAN_SUPPLY_F, PAN.getBytes(), "1234");
		// Format 0 for PIN 1234 is 041234FFFFFFFFFF XOR 0000588012345678, which is then
		// 3DES-encrypted under the PIN key.
		assertEquals(StringUtil.byte2HexStr(des("DESede/ECB", PK, format0("1234"), true)), block);
		// Only the first 3 bytes (6 hex digits) of the device's check value are compared.
		assertEquals(kcv(PK), StringUtil.byte2HexStr(ped.calculateWKeyKCV((byte) 1, Ped.WORK_KEY_TYPE_PIN_KEY)).substring(0, 6));
	}

	@Test
	public void pinBlockFormats() throws Exception {
		loadKeys(Ped.WORK_KEY_TYPE_PIN_KEY, PK);
		// Format 1: "14", the PIN, then 10 random hex digits.
		String f1 = clear(Ped.ALGORITHMTYPE_NONUSE_PAN_SUPPLY_RANDOM, null);
		assertTrue(f1, f1.matches("141234[0-9A-F]{10}"));
		// Format 2 fills with F and does not involve the PAN.
		assertEquals("241234FFFFFFFFFF", clear(Ped.ALGORITHMTYPE_NONUSE_PAN_SUPPLY_F, null));
		// Format 3 is XORed with the PAN field, so the XOR undoes that before the check on the
		// fill digits, which must all lie in A–F.
		String f3 = StringUtil.byte2HexStr(xor(hex(clear(Ped.ALGORITHMTYPE_USE_PAN_SUPPLY_RANDOM, null)), hex("0000588012345678")));
		assertTrue(f3, f3.matches("341234[A-F]{10}"));
		assertEquals("1234FFFFFFFFFFFF", clear(Ped.ALGORITHMTYPE_DO_NOTHING, null));
		// CBC variant: the extra data is the IV
		byte[] iv = hex("0102030405060708");
		String cbc = ped.encryptPIN(1, Ped.KEYS_TYPE_MK_SK, Ped.ALGORITHMTYPE_CBC_USE_PAN_SUPPLY_F, PAN.getBytes(), "1234", iv);
		// For a single block, CBC equals XORing the IV into the clear block and then encrypting it
		// in ECB.
		assertEquals(StringUtil.byte2HexStr(des("DESede/ECB", PK, xor(format0("1234"), iv), true)), cbc);
		// single DES under the key's left half
		String single = ped.encryptPIN(1, Ped.KEYS_TYPE_MK_SK, Ped.ALGORITHMTYPE_USE_PAN_SUPPLY_F, PAN.getBytes(), "1234", null, Ped.DES_TYPE_DES);
		assertEquals(StringUtil.byte2HexStr(des("DES/ECB", left(PK), format0("1234"), true)), single);
	}

	/**
	 * Encrypts PIN 1234 in the given format, then decrypts the result on the host under PK, so
	 * that the clear block can be inspected.
	 */
	private String clear(byte format, byte[] extra) throws Exception {
		String block = ped.encryptPIN(1, Ped.KEYS_TYPE_MK_SK, format, PAN.getBytes(), "1234", extra);
		return StringUtil.byte2HexStr(des("DESede/ECB", PK, hex(block), false));
	}

	@Test
	public void macMatchesHostX919AndModelsIvSize() throws Exception {
		loadKeys(Ped.WORK_KEY_TYPE_MAC_KEY, MAK);
		byte[] data = "0200 amount 10.00".getBytes();
		// The 17 bytes of data are zero-padded to 24, three DES blocks, matching how the device
		// pads.
		byte[] padded = java.util.Arrays.copyOf(data, 24);
		// Each terminal.app value must give the same results.
		for (String app : new String[]{"APP.I80.V1.0.0", "APP.X970.V1.0.0", "APP.P990.V1.0.0"}) {
			K21Sim.set("terminal.app", app);
			// X9.19: single-DES CBC under the left half, the last block decrypted under the right half, encrypted under the left
			byte[] cbc = des("DES/CBC", left(MAK), padded, true);
			byte[] last = java.util.Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
			byte[] x919 = des("DES/ECB", left(MAK), des("DES/ECB", java.util.Arrays.copyOfRange(MAK, 8, 16), last, false), true);
			MACResult mac = ped.calculateMAC(Ped.WORK_KEY_TYPE_MAC_KEY, (byte) 1, StringUtil.byte2HexStr(data), null, Ped.MAC_CALCULATION_MODE_MAC_X919);
			assertEquals(app, StringUtil.byte2HexStr(x919), mac.getMAC());
			// CBC-MAC with an IV (1A 04's IV field is 16 bytes on I80 and X970, 8 on P990)
			byte[] iv = hex("1122334455667788");
			// The CBC-MAC with an IV is the last 8 bytes of the full 3DES CBC ciphertext, bytes 16
			// to 24.
			byte[] full = des("DESede/CBC", MAK, padded, true, iv);
			mac = ped.calculateMAC(Ped.WORK_KEY_TYPE_MAC_KEY, (byte) 1, StringUtil.byte2HexStr(data), iv, Ped.MAC_CALCULATION_MODE_MAC_CBC, null);
			assertEquals(app, StringUtil.byte2HexStr(java.util.Arrays.copyOfRange(full, 16, 24)), mac.getMAC());
			// data encryption (1A 03's IV field is 16 bytes on I80 only)
			byte[] enc = ped.desEncByWKey(Ped.WORK_KEY_TYPE_MAC_KEY, (byte) 1, Ped.DES_TYPE_3DES, Ped.ENCRYPT_MODE_CBC_ENCRYPT, padded, iv);
			assertArrayEquals(app, full, enc);
			assertArrayEquals(app, padded, ped.desEncByWKey(Ped.WORK_KEY_TYPE_MAC_KEY, (byte) 1, Ped.DES_TYPE_3DES, Ped.ENCRYPT_MODE_CBC_DECRYPT, enc, iv));
		}
	}

	@Test
	public void checkValuesDecideLoads() throws Exception {
		// A 16-byte key gets a 3DES check value, compared on its first 3 bytes.
		assertEquals(kcv(MK), StringUtil.byte2HexStr(ped.calculateKeyCheckValue(StringUtil.byte2HexStr(MK))).substring(0, 6));
		// An 8-byte key gets a single-DES check value, and all 8 bytes are returned.
		assertEquals(StringUtil.byte2HexStr(des("DES/ECB", left(MK), ZERO8, true)), StringUtil.byte2HexStr(ped.calculateKeyCheckValue(StringUtil.byte2HexStr(left(MK)))));
		// A 2-byte key has no check value and yields null.
		assertNull(ped.calculateKeyCheckValue("0102"));
		// A wrong check value must refuse the load and leave the slot empty.
		assertFalse(ped.loadPlainKEK((byte) 1, TK, hex("00000000")));
		assertFalse(ped.isKeyExist(Ped.KEY_TYPE_TRANSFER_KEY, 1));
		loadKeys(Ped.WORK_KEY_TYPE_PIN_KEY, PK);
		// A work key with a wrong check value is refused and not stored.
		assertFalse(ped.loadWorkKey((byte) 1, Ped.WORK_KEY_TYPE_MAC_KEY, StringUtil.byte2HexStr(des("DESede/ECB", MK, MAK, true)), "000000"));
		assertFalse(ped.isKeyExist(Ped.WORK_KEY_TYPE_MAC_KEY, 1));
		assertTrue(ped.loadTMK((byte) 2, false, StringUtil.byte2HexStr(MK), kcv(MK)));
		assertFalse(ped.loadTMK((byte) 3, false, StringUtil.byte2HexStr(MK), "123456"));
		// indices outside 1..100 are refused before anything is sent
		assertFalse(ped.loadMKey(Ped.KEK_TYPE_UNENCTYPT_MASTER, (byte) 101, StringUtil.byte2HexStr(MK), 1, Ped.ENCRYPT_MODE_ECB_ENCRYPT, null, false));
		assertFalse(ped.loadEncryptMKey(Ped.KEK_TYPE_TRANS_ENCTYPT_MASTER, (byte) 4, StringUtil.byte2HexStr(MK), 0, null, true));
		// loadKEK: master key 5 under transport key 1, with a 3-byte check value
		byte[] enc = des("DESede/ECB", TK, PK, true);
		// Master key 5 is PK encrypted under transport key 1, with a raw 3-byte check value.
		assertTrue(ped.loadKEK((byte) 5, (byte) 1, enc, hex(kcv(PK))));
		assertEquals(kcv(PK), StringUtil.byte2HexStr(ped.calculateWKeyKCV((byte) 5, Ped.KEY_TYPE_MASTER_KEY)).substring(0, 6));
		try {
			// A wrong check value throws here rather than returning false, and slot 6 stays empty.
			ped.loadKEK((byte) 6, (byte) 1, enc, hex("000000"));
			fail();
		} catch (PINPADException e) {
			assertFalse(ped.isKeyExist(Ped.KEY_TYPE_MASTER_KEY, 6));
		}
	}

	@Test
	public void updateDeleteAndFormat() throws Exception {
		loadKeys(Ped.WORK_KEY_TYPE_PIN_KEY, PK);
		byte[] next = hex("7777777777777777888888888888888F");
		// The update must be refused when the stated old key (PK) is not master key 1, and the
		// stored key must stay MK.
		assertFalse(ped.updateMasterKey(1, PK, next));
		assertEquals(kcv(MK), StringUtil.byte2HexStr(ped.calculateWKeyKCV((byte) 1, Ped.KEY_TYPE_MASTER_KEY)).substring(0, 6));
		assertTrue(ped.updateMasterKey(1, MK, next));
		assertEquals(kcv(next), StringUtil.byte2HexStr(ped.calculateWKeyKCV((byte) 1, Ped.KEY_TYPE_MASTER_KEY)).substring(0, 6));
		// an empty slot holds the original key, which the host knows as the default master key
		assertTrue(ped.updateMasterKey(9, new byte[16], next));
		assertTrue(ped.isKeyExist(Ped.KEY_TYPE_MASTER_KEY, 9));

		assertTrue(ped.deleteMasterKey((byte) 9));
		assertFalse(ped.isKeyExist(Ped.KEY_TYPE_MASTER_KEY, 9));
		assertTrue(ped.isKeyExist(Ped.KEY_TYPE_MASTER_KEY, 1));

		assertTrue(ped.loadPlainDesKey((byte) 3, "0123456789ABCDEF"));
		byte[] data = "8 bytes!".getBytes();
		// A plain DES key in slot 3 is used for a single-DES ECB encryption of one 8-byte block.
		assertArrayEquals(des("DES/ECB", hex("0123456789ABCDEF"), data, true),
				ped.DESComputation((byte) 3, (byte) 0, Ped.DES_COMPUTATATION_KEY_TYPE_DES, Ped.DESPLOCK_RITHM_MODE_ENCRYPT, data));
		// With the TMS key type, index 1 refers to master key 1, which is now next, used here for
		// a 3DES ECB decryption.
		assertArrayEquals(des("DESede/ECB", next, data, false),
				ped.DESComputation((byte) 1, (byte) 0, Ped.DES_COMPUTATATION_KEY_TYPE_TMS, Ped.DESPLOCK_RITHM_MODE_DECRYPT, data));

		// Formatting clears every key kind: master, transport, work and plain DES keys.
		assertTrue(ped.formatKeyArea());
		assertFalse(ped.isKeyExist(Ped.KEY_TYPE_MASTER_KEY, 1));
		assertFalse(ped.isKeyExist(Ped.KEY_TYPE_TRANSFER_KEY, 1));
		assertFalse(ped.isKeyExist(Ped.WORK_KEY_TYPE_PIN_KEY, 1));
		assertFalse(ped.isKeyExist(Ped.KEY_TYPE_DES_KEY, 3));
	}

	@Test
	public void randomUpTo255Bytes() throws Exception {
		assertEquals(200, ped.getRandom(200).length);
		// The byte overload is checked as well as the int one.
		assertEquals(8, ped.getRandom((byte) 8).length);
		// Two 16-byte draws must differ.
		assertFalse(java.util.Arrays.equals(ped.getRandom(16), ped.getRandom(16)));
	}

	// ---- host side ----

	static byte[] format0(String pin) {
		return format0(pin, PAN);
	}

	/** @return the ISO format 0 PIN block: the PIN field XOR the PAN's 12 digits before its check digit */
	public static byte[] format0(String pin, String pan) {
		// Example: PIN 1234 gives "04"+"1234"+"FFFFFFFFFF"; the PAN field is "0000" plus the 12
		// digits before the check digit.
		return xor(hex(String.format("%02d%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF".substring(pin.length() + 2)),
				hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1)));
	}

	public static String kcv(byte[] key) throws Exception {
		// An 8-byte key uses single DES, any other length 3DES; the result is the first 6 hex
		// digits of the encrypted zero block.
		return StringUtil.byte2HexStr(des(key.length == 8 ? "DES/ECB" : "DESede/ECB", key, ZERO8, true)).substring(0, 6);
	}

	public static byte[] des(String alg, byte[] key, byte[] data, boolean encrypt) throws Exception {
		return des(alg, key, data, encrypt, ZERO8);
	}

	static byte[] des(String alg, byte[] key, byte[] data, boolean encrypt, byte[] iv) throws Exception {
		// JCE DESede needs 24 bytes, so a double-length key gets its first 8 bytes repeated as the
		// third key.
		if (alg.startsWith("DESede") && key.length == 16) {
			key = java.util.Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		// NoPadding means the data length must be a multiple of 8.
		Cipher c = Cipher.getInstance(alg + "/NoPadding");
		SecretKeySpec k = new SecretKeySpec(key, alg.startsWith("DESede") ? "DESede" : "DES");
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (alg.endsWith("CBC")) {
			c.init(mode, k, new IvParameterSpec(iv));
		} else {
			c.init(mode, k);
		}
		return c.doFinal(data);
	}

	static byte[] left(byte[] key) {
		return java.util.Arrays.copyOf(key, 8);
	}

	/**
	 * The result has a's length, and b must be at least that long.
	 */
	public static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	public static byte[] hex(String s) {
		return StringUtil.hexStr2Bytes(s);
	}
}
