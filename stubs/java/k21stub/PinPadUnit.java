/*
 * Stand-in for the K21's PIN pad (CLA 1A), part of the K21 device stand-in: keys kept in memory by
 * kind and index (1..100), every result computed with bcprov's DES, 3DES, SM4 and AES engines.
 * LL = 2-byte BCD length, then the data. Replies start with a status byte unless said otherwise:
 * 00 OK, 01 parameter error, 02 no such key, 03 check value differs, 04 the master key slot holds
 * the device's original key (nothing loaded), 05 no PIN entered on the touch screen.
 *
 * Keys: transport keys, master keys, plain keys (1A 1B), work keys by type (01 data, 02 PIN,
 * 03 MAC; 11-13 the same under SM4, 21-23 under AES). A DES-family key of 8 bytes is DES, of 16 or
 * 24 bytes 3DES. A check value (KCV) is the key's encryption of a zero block: 8 bytes for DES and
 * 3DES, 16 for SM4 and AES. A load that carries a check value the key does not give stores
 * nothing and answers 00 with the key's own check value, so the host sees the difference.
 *
 * 1A 02 load master/transport key: kek type (01 and 04 master under transport key, 02 master under
 *       master key, 03 transport under transport key, FF master in clear) · idx · decrypting idx ·
 *       encrypted (1: the key comes encrypted under the decrypting key, 0: in clear) · mode (01 CBC
 *       with zero IV, 02 ECB) · LL key · LL KCV -> KCV (8).
 * 1A 05 load work key: type · master idx · work idx · LL key (ECB under the master key: 3DES, or
 *       SM4/AES for types 1x/2x) · alg type (00-03) · LL KCV -> KCV (8; 16 for SM4 and AES).
 * 1A 19 load master key under transport key: idx · transport idx · [KCV, 3 bytes] · LL key -> -
 *       (a KCV that differs answers 03).
 * 1A 1B plain key: idx · LL key.   1A 1E delete master key: idx · alg (00 DES, 01 SM4, 02 AES).
 * 1A 1F format: all keys gone; response code only.
 * 1A 1C KCV: idx · key type (01-03, 11-13, 21-23 work; 04/14/24 transport, 05/15/25 master, as
 *       DES/SM4/AES; 06 plain key) -> KCV.
 * 1A 03 data: work type · idx · alg (00 DES, 01 3DES, 02 SM4, 03 AES) · mode (01 CBC encrypt,
 *       02 ECB encrypt, 03 CBC decrypt, 04 ECB decrypt, 0F/F0 encrypt/decrypt as ECB) · LL data
 *       (whole blocks) · IV · LL diversify data (must be empty) -> LL result.
 * 1A 04 MAC: work type · 00 (MK/SK) · idx · 03 · LL data (zero-padded to whole blocks) · IV ·
 *       mode · LL diversify data (empty) · cipher (as 1A 03's alg) -> MAC, one block. Modes:
 *       00 X9.9 (CBC-MAC, single DES under the key's left half), 01 X9.19 (retail MAC: single DES
 *       CBC, the last block decrypted under the right half and encrypted under the left; under
 *       SM4/AES a CBC-MAC), 02 "ECB" (blocks XORed, the hex text of the result encrypted half by
 *       half; the reply is the hex text of the last block), 03 9606 (blocks XORed, then
 *       encrypted), 04 CBC-MAC under the cipher. The IV chains the CBC modes and is XORed into
 *       the others.
 *       The IV field is 16 bytes on model I80, on X990 above version 1.2.2, and for 1A 04 on
 *       X970 (the model from terminal.app, as F1 01 reports it); otherwise 8.
 * 1A 1A PIN block: PIN key idx · keys type (00 MK/SK PIN key 02 under the cipher byte; 02 plain
 *       key; 03 SM4 PIN key 12; 06 AES PIN key 22; 04/05/07 the PIN entered on the touch screen,
 *       PIN key 02/12/22 under 3DES/SM4/AES) · format · PAN (20 bytes ASCII, FF-padded) ·
 *       LL PIN (ASCII digits; empty for 04/05/07) · LL extra data · cipher (00 DES, 01 3DES,
 *       02 SM4, 03 AES) -> LL encrypted block. Formats (ISO 9564): 03 format 0 (PIN XOR PAN),
 *       04 format 1 (random fill), 05 format 2, 06 format 3 (PAN, fill A-F), 07 the SM4 form of
 *       format 0 (16 bytes: PIN field of 32 digits XOR 20 zero digits and the PAN's 12), 08 the
 *       PIN digits F-padded, 02 the PIN field is the block in hex; 83-86 as 03-06 in CBC, the
 *       extra data the IV. The extra data otherwise gives the random fill of 04 and 06. A block
 *       shorter than the cipher's is zero-padded.
 * 1A 1D DES computation: idx · key seq (unused) · keys type (00 plain key, 01 master key 3DES,
 *       02 master key SM4, 03 master key AES) · 00 encrypt / 01 decrypt · LL data -> LL result.
 * 1A 2A random (no status): n -> LL n random bytes.
 * Touch screen (the keys a person presses come from the property pinpad.keys, e.g. 1234E: digits,
 * E Enter, C Cancel, B backspace, R clear; one key each time the host reads the state):
 * 1A 2E 00 · LL allowed lengths ("0|4|6") · timeout (s) · mode (FF the PIN stays in the K21,
 *       00 its digits are reported) · 00 00: starts an entry. 1A 2E 01 ...: ends it. Code only.
 * 1A 2F 00 the K21 has the touch panel, 01 it gives it up (keys wait). Code only.
 * 1A 2C 01 · count · LL "T|Z|x1|y1|x2|y2-..." (T: N digit, B, C, E, R) -> LL the same text, each
 *       N's Z replaced by its digit (a random layout).
 * 1A 2D touch state (no status): state · PIN length · key. States: 00 nothing new, 01 a key
 *       (key: '*' for a digit if the PIN stays in the K21, else the digit; 'B'; 'R'), 02 Enter
 *       (only at an allowed length; the PIN then serves one 1A 1A with keys type 04/05/07),
 *       03 Cancel, 04 timeout, FF no entry. Digits past the longest allowed length are ignored.
 * DUKPT (keys type 01, 1A 04 with 01, 1A 17 and 1A 31-34) is DukptUnit's.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class PinPadUnit implements K21Device.Unit {

	static final int DES = 0, TDES = 1, SM4 = 2, AES = 3;

	private static final int ST_PARAM = 0x01, ST_NO_KEY = 0x02, ST_KCV = 0x03, ST_ORIGIN = 0x04, ST_NO_PIN = 0x05;

	/** A status other than 00 ends the command. */
	private static final class Status extends Exception {
		final int code;

		Status(int code) {
			super("status " + code);
			this.code = code;
		}
	}

	private final K21Device dev;
	private final SecureRandom rnd = new SecureRandom();
	/** Keys by "kind:index": T transport, M master, P plain, W.. work key of that type. */
	private final Map<String, byte[]> keys = new HashMap<>();
	private DukptUnit dukpt = new DukptUnit(keys);
	private Touch touch = null;
	/** The PIN confirmed on the touch screen, until a PIN block uses it or the entry ends. */
	private String enteredPin = null;

	PinPadUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public synchronized byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		boolean noStatus = ins == 0x1F || ins == 0x2A || ins == 0x2D || ins == 0x2E || ins == 0x2F;
		try {
			GmUnit.Fields in = new GmUnit.Fields(p);
			switch (ins) {
				case 0x02: return loadKey(in);
				case 0x03: return data(in);
				case 0x04: return mac(in);
				case 0x05: return loadWorkKey(in);
				case 0x19: return loadKek(in, p);
				case 0x1A: return pinBlock(in);
				case 0x1B: return plainKey(in);
				case 0x1C: return checkValue(in);
				case 0x1D: return computation(in);
				case 0x1E: return delete(in);
				case 0x1F: keys.clear(); dukpt = new DukptUnit(keys); return new byte[0];
				case 0x2A: return ll(random(rnd, in.u8()));
				case 0x2C: return layout(in);
				case 0x2D: return touchState();
				case 0x2E: return takeOrRelease(in);
				case 0x2F: return interrupt(in);
				case 0x17: return dukpt.load(in);
				case 0x31: return dukpt.ksn();
				case 0x32: return dukpt.delete(in.u8());
				case 0x33: return dukpt.exists(in.u8());
				case 0x34: return dukpt.data(in, ivLen(false));
				default: break;
			}
		} catch (Status s) {
			if (!noStatus) {
				return new byte[]{(byte) s.code};
			}
		} catch (RuntimeException e) { // malformed params, unfit key or data length
			if (!noStatus) {
				return new byte[]{ST_PARAM};
			}
		}
		throw new K21Device.Fail("01");
	}

	// ---- keys ----

	private byte[] loadKey(GmUnit.Fields in) throws Status {
		int kek = in.u8(), idx = index(in.u8()), dec = in.u8(), encrypted = in.u8(), mode = in.u8();
		byte[] key = in.ll(), kcv = in.ll();
		String target = kek == 0x03 ? "T" : "M";
		String under = kek == 0x01 || kek == 0x04 || kek == 0x03 ? "T" : kek == 0x02 ? "M" : null;
		if ((under == null && kek != 0xFF) || (mode != 0x01 && mode != 0x02) || encrypted > 1) {
			throw new Status(ST_PARAM);
		}
		if (encrypted == 1 && under != null) {
			byte[] k = key(under, index(dec));
			key = mode == 0x01 ? cbc(desAlg(k), k, new byte[8], key, false) : ecb(desAlg(k), k, key, false);
		}
		return store(target, idx, key, desAlg(key), kcv);
	}

	private byte[] loadWorkKey(GmUnit.Fields in) throws Status {
		int type = in.u8(), m = index(in.u8()), w = index(in.u8());
		byte[] enc = in.ll();
		int algType = in.u8();
		byte[] kcv = in.ll();
		int alg = workAlg(type);
		if (algType > 3) {
			throw new Status(ST_PARAM);
		}
		byte[] mk = key("M", m);
		byte[] key = ecb(alg == TDES ? desAlg(mk) : alg, mk, enc, false);
		return store(work(type), w, key, alg == TDES ? desAlg(key) : alg, kcv);
	}

	private byte[] loadKek(GmUnit.Fields in, byte[] p) throws Status {
		int idx = index(in.u8()), tk = index(in.u8());
		byte[] kcv = p.length == 4 + bcd(p[2], p[3]) ? null : in.fixed(3);
		byte[] t = key("T", tk);
		byte[] key = ecb(desAlg(t), t, in.ll(), false);
		if (kcv != null && !startsWith(kcv(desAlg(key), key), kcv)) {
			throw new Status(ST_KCV);
		}
		keys.put("M:" + idx, key);
		return new byte[]{0};
	}

	private byte[] plainKey(GmUnit.Fields in) throws Status {
		int idx = index(in.u8());
		byte[] key = in.ll();
		desAlg(key);
		keys.put("P:" + idx, key);
		return new byte[]{0};
	}

	private byte[] delete(GmUnit.Fields in) throws Status {
		int idx = index(in.u8());
		if (in.u8() > 2) {
			throw new Status(ST_PARAM);
		}
		keys.remove("M:" + idx);
		return new byte[]{0};
	}

	private byte[] checkValue(GmUnit.Fields in) throws Status {
		int idx = index(in.u8()), type = in.u8();
		byte[] key;
		int alg;
		if (type == 0x04 || type == 0x14 || type == 0x24 || type == 0x05 || type == 0x15 || type == 0x25) {
			String kind = (type & 0x0F) == 0x04 ? "T" : "M";
			if (kind.equals("M") && !keys.containsKey("M:" + idx)) {
				throw new Status(ST_ORIGIN);
			}
			key = key(kind, idx);
			alg = type >> 4 == 1 ? SM4 : type >> 4 == 2 ? AES : desAlg(key);
		} else if (type == 0x06) {
			key = key("P", idx);
			alg = desAlg(key);
		} else {
			alg = workAlg(type);
			key = key(work(type), idx);
			alg = alg == TDES ? desAlg(key) : alg;
		}
		return cat(new byte[]{0}, kcv(alg, key));
	}

	/** Stores a key unless a given check value differs; answers 00 and the key's check value. */
	private byte[] store(String kind, int idx, byte[] key, int alg, byte[] kcv) {
		byte[] own = kcv(alg, key);
		if (kcv.length == 0 || startsWith(own, kcv)) {
			keys.put(kind + ":" + idx, key);
		}
		return cat(new byte[]{0}, own);
	}

	private byte[] key(String kind, int idx) throws Status {
		byte[] k = keys.get(kind + ":" + idx);
		if (k == null) {
			throw new Status(ST_NO_KEY);
		}
		return k;
	}

	private static String work(int type) {
		return String.format("W%02X", type);
	}

	/** @return TDES (the DES family, by key length), SM4 or AES for a work key type */
	private static int workAlg(int type) throws Status {
		int use = type & 0x0F, family = type >> 4;
		if (use < 1 || use > 3 || family > 2) {
			throw new Status(ST_PARAM);
		}
		return family == 0 ? TDES : family == 1 ? SM4 : AES;
	}

	private static int desAlg(byte[] key) throws Status {
		if (key.length != 8 && key.length != 16 && key.length != 24) {
			throw new Status(ST_PARAM);
		}
		return key.length == 8 ? DES : TDES;
	}

	private static int index(int idx) throws Status {
		if (idx < 1 || idx > 100) {
			throw new Status(ST_PARAM);
		}
		return idx;
	}

	// ---- crypto ----

	private byte[] data(GmUnit.Fields in) throws Status {
		int type = in.u8(), idx = index(in.u8()), alg = in.u8(), mode = in.u8();
		byte[] input = in.ll(), iv = in.fixed(ivLen(false));
		if (in.ll().length > 0 || alg > 3) {
			throw new Status(ST_PARAM);
		}
		workAlg(type);
		byte[] key = key(work(type), idx);
		byte[] chain = block(iv, blockSize(alg));
		byte[] out;
		switch (mode) {
			case 0x01: out = cbc(alg, key, chain, input, true); break;
			case 0x03: out = cbc(alg, key, chain, input, false); break;
			case 0x02: case 0x0F: out = ecb(alg, key, input, true); break;
			case 0x04: case 0xF0: out = ecb(alg, key, input, false); break;
			default: throw new Status(ST_PARAM);
		}
		return cat(new byte[]{0}, ll(out));
	}

	private byte[] mac(GmUnit.Fields in) throws Status {
		int type = in.u8(), dukpt = in.u8(), idx = dukpt == 1 ? in.u8() : index(in.u8());
		in.u8();
		byte[] input = in.ll(), iv = in.fixed(ivLen(true));
		int mode = in.u8();
		byte[] div = in.ll();
		int alg = in.u8();
		if (dukpt == 1 && div.length == 0) {
			return this.dukpt.mac(type, input, iv, mode, alg);
		}
		if (dukpt != 0 || div.length > 0 || alg > 3) {
			throw new Status(ST_PARAM);
		}
		workAlg(type);
		byte[] key = key(work(type), idx);
		int bs = blockSize(alg);
		byte[] data = block(input, (input.length + bs - 1) / bs * bs);
		byte[] chain = block(iv, bs);
		byte[] mac;
		if (mode == 0x00 || (mode == 0x01 && bs == 8)) {
			byte[] left = block(key, 8);
			mac = last(cbc(DES, left, chain, data, true), 8);
			if (mode == 0x01 && key.length >= 16) {
				byte[] right = java.util.Arrays.copyOfRange(key, 8, 16);
				mac = ecb(DES, left, ecb(DES, right, mac, false), true);
			}
		} else if (mode == 0x01 || mode == 0x04) {
			mac = last(cbc(alg, key, chain, data, true), bs);
		} else if (mode == 0x02 || mode == 0x03) {
			byte[] x = chain;
			for (int i = 0; i < data.length; i += bs) {
				x = xor(x, java.util.Arrays.copyOfRange(data, i, i + bs));
			}
			if (mode == 0x03) {
				mac = ecb(alg, key, x, true);
			} else {
				byte[] hex = SimCard.hex(x).getBytes(StandardCharsets.US_ASCII);
				byte[] e = ecb(alg, key, java.util.Arrays.copyOfRange(hex, 0, bs), true);
				e = ecb(alg, key, xor(e, java.util.Arrays.copyOfRange(hex, bs, 2 * bs)), true);
				mac = SimCard.hex(e).getBytes(StandardCharsets.US_ASCII);
			}
		} else {
			throw new Status(ST_PARAM);
		}
		return cat(new byte[]{0}, mac);
	}

	private byte[] pinBlock(GmUnit.Fields in) throws Status {
		int idx = in.u8(), keysType = in.u8(), format = in.u8();
		String pan = new String(in.fixed(20), StandardCharsets.ISO_8859_1).replace("\u00ff", "");
		String pin = new String(in.ll(), StandardCharsets.US_ASCII);
		byte[] extra = in.ll();
		int cipher = in.u8();
		if (keysType == 0x01) {
			byte[] clear;
			try {
				clear = format(pin.matches("[0-9A-Fa-f]{16}") ? 0x02 : cipher == 0 ? 0x08 : cipher == 1 ? 0x03 : 0, pin, pan, new byte[0]);
			} catch (Status e) {
				clear = null; // refused after the key is found
			}
			return dukpt.pinBlock(idx, clear);
		}
		idx = index(idx);
		byte[] key;
		switch (keysType) {
			case 0x00: key = key(work(0x02), idx); break;
			case 0x02: key = key("P", idx); break;
			case 0x03: case 0x05: key = key(work(0x12), idx); cipher = SM4; break;
			case 0x06: case 0x07: key = key(work(0x22), idx); cipher = AES; break;
			case 0x04: key = key(work(0x02), idx); cipher = TDES; break;
			default: throw new Status(ST_PARAM);
		}
		if (keysType == 0x04 || keysType == 0x05 || keysType == 0x07) {
			if (enteredPin == null) {
				throw new Status(ST_NO_PIN);
			}
			pin = enteredPin;
			enteredPin = null;
		}
		if (cipher > 3) {
			throw new Status(ST_PARAM);
		}
		int bs = blockSize(cipher);
		byte[] clear = format(format & 0x7F, pin, pan, (format & 0x80) == 0 ? extra : new byte[0]);
		clear = block(clear, (clear.length + bs - 1) / bs * bs);
		byte[] out = (format & 0x80) != 0 ? cbc(cipher, key, block(extra, bs), clear, true) : ecb(cipher, key, clear, true);
		return cat(new byte[]{0}, ll(out));
	}

	/** @return the clear PIN block of a format (ISO 9564; see the header) */
	private byte[] format(int format, String pin, String pan, byte[] fill) throws Status {
		if (format == 0x02) {
			return SimCard.unhex(pin);
		}
		if (!pin.matches("[0-9]{4,12}") || format < 0x03 || format > 0x08) {
			throw new Status(ST_PARAM);
		}
		int digits = format == 0x07 ? 32 : 16;
		StringBuilder f = new StringBuilder();
		if (format != 0x08) {
			f.append(format == 0x07 ? 0 : format - 0x03).append(Integer.toHexString(pin.length()).toUpperCase());
		}
		f.append(pin);
		for (int i = 0; f.length() < digits; i++) {
			if (format == 0x04 || format == 0x06) {
				int n = i < fill.length * 2 ? (fill[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F : rnd.nextInt(16);
				f.append(Integer.toHexString(format == 0x06 ? 10 + n % 6 : n).toUpperCase());
			} else {
				f.append('F');
			}
		}
		byte[] block = SimCard.unhex(f.toString());
		if (format == 0x03 || format == 0x06 || format == 0x07) {
			String d = pan.replaceAll("[^0-9]", "");
			d = ("000000000000" + d.substring(0, Math.max(0, d.length() - 1)));
			d = d.substring(d.length() - 12);
			StringBuilder pf = new StringBuilder();
			while (pf.length() + 12 < digits) {
				pf.append('0');
			}
			block = xor(block, SimCard.unhex(pf + d));
		}
		return block;
	}

	private byte[] computation(GmUnit.Fields in) throws Status {
		int idx = index(in.u8());
		in.u8();
		int type = in.u8(), op = in.u8();
		byte[] input = in.ll();
		if (type > 3 || op > 1) {
			throw new Status(ST_PARAM);
		}
		byte[] key = key(type == 0 ? "P" : "M", idx);
		int alg = type == 2 ? SM4 : type == 3 ? AES : desAlg(key);
		return cat(new byte[]{0}, ll(ecb(alg, key, input, op == 0)));
	}

	/** @return the IV field's length on the stand-in's model (see the header) */
	private int ivLen(boolean mac) {
		String app = dev.prop("terminal.app", "APP.V1.0.0");
		int model = app.contains("X990") ? 1 : app.contains("H6") ? 3 : app.contains("P990") ? 2
				: app.contains("I80") ? 4 : app.contains("X970") ? 5 : 0;
		int version = 0;
		try {
			version = Integer.parseInt(app.substring(app.length() - 5).replace(".", ""));
		} catch (RuntimeException e) {
			// no version at the end
		}
		return (model == 1 && version > 122) || model == 4 || (mac && model == 5) ? 16 : 8;
	}

	static int blockSize(int alg) {
		return alg == SM4 || alg == AES ? 16 : 8;
	}

	static byte[] kcv(int alg, byte[] key) {
		return ecb(alg, key, new byte[blockSize(alg)], true);
	}

	private static BlockCipher engine(int alg, byte[] key, boolean encrypt) {
		BlockCipher c;
		if (alg == DES || (alg == TDES && key.length == 8)) {
			c = new DESEngine();
			key = block(key, 8);
		} else if (alg == TDES) {
			c = new DESedeEngine();
		} else if (alg == SM4) {
			c = new SM4Engine();
		} else {
			c = AESEngine.newInstance();
		}
		c.init(encrypt, new KeyParameter(key));
		return c;
	}

	static byte[] ecb(int alg, byte[] key, byte[] data, boolean encrypt) {
		BlockCipher c = engine(alg, key, encrypt);
		int bs = c.getBlockSize();
		if (data.length % bs != 0) {
			throw new IllegalArgumentException("not whole blocks");
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += bs) {
			c.processBlock(data, i, out, i);
		}
		return out;
	}

	static byte[] cbc(int alg, byte[] key, byte[] iv, byte[] data, boolean encrypt) {
		BlockCipher c = engine(alg, key, encrypt);
		int bs = c.getBlockSize();
		if (data.length % bs != 0) {
			throw new IllegalArgumentException("not whole blocks");
		}
		byte[] out = new byte[data.length];
		byte[] chain = block(iv, bs);
		for (int i = 0; i < data.length; i += bs) {
			byte[] in = java.util.Arrays.copyOfRange(data, i, i + bs);
			byte[] o = new byte[bs];
			if (encrypt) {
				c.processBlock(xor(in, chain), 0, o, 0);
				chain = o;
			} else {
				c.processBlock(in, 0, o, 0);
				o = xor(o, chain);
				chain = in;
			}
			System.arraycopy(o, 0, out, i, bs);
		}
		return out;
	}

	// ---- touch screen ----

	/** A PIN entry on the touch screen. */
	private static final class Touch {
		final List<Integer> lengths = new ArrayList<>();
		long deadline;
		boolean keepPin;
		String keys;
		int next = 0;
		final StringBuilder pin = new StringBuilder();
		boolean paused = false;
		boolean ended = false;
	}

	private byte[] takeOrRelease(GmUnit.Fields in) throws Status {
		int op = in.u8();
		enteredPin = null;
		if (op == 0x01) {
			touch = null;
			return new byte[0];
		}
		if (op != 0x00) {
			throw new Status(ST_PARAM);
		}
		Touch t = new Touch();
		for (String s : new String(in.ll(), StandardCharsets.US_ASCII).split("\\|")) {
			t.lengths.add(Integer.parseInt(s.trim()));
		}
		t.deadline = System.currentTimeMillis() + in.u8() * 1000L;
		t.keepPin = in.u8() == 0xFF;
		t.keys = dev.prop("pinpad.keys", "");
		touch = t;
		return new byte[0];
	}

	private byte[] interrupt(GmUnit.Fields in) throws Status {
		int op = in.u8();
		if (op > 1) {
			throw new Status(ST_PARAM);
		}
		if (touch != null) {
			touch.paused = op == 1;
		}
		return new byte[0];
	}

	private byte[] touchState() {
		Touch t = touch;
		if (t == null || t.ended) {
			return new byte[]{(byte) 0xFF, 0, 0};
		}
		int len = t.pin.length();
		if (System.currentTimeMillis() > t.deadline) {
			t.ended = true;
			return new byte[]{0x04, (byte) len, 0};
		}
		if (t.paused || t.next >= t.keys.length()) {
			return new byte[]{0x00, (byte) len, 0};
		}
		char k = Character.toUpperCase(t.keys.charAt(t.next++));
		if (k >= '0' && k <= '9' && len < Collections.max(t.lengths)) {
			t.pin.append(k);
			return new byte[]{0x01, (byte) (len + 1), (byte) (t.keepPin ? '*' : k)};
		} else if (k == 'B' || k == 'R') {
			t.pin.setLength(k == 'B' ? Math.max(0, len - 1) : 0);
			return new byte[]{0x01, (byte) t.pin.length(), (byte) k};
		} else if (k == 'E' && t.lengths.contains(len)) {
			t.ended = true;
			enteredPin = t.pin.toString();
			return new byte[]{0x02, (byte) len, (byte) k};
		} else if (k == 'C') {
			t.ended = true;
			return new byte[]{0x03, (byte) len, (byte) k};
		}
		return new byte[]{0x00, (byte) len, 0};
	}

	private byte[] layout(GmUnit.Fields in) throws Status {
		int mode = in.u8(), count = in.u8();
		String text = new String(in.ll(), StandardCharsets.US_ASCII);
		List<String> entries = new ArrayList<>();
		for (String e : text.split("-")) {
			if (!e.isEmpty()) {
				entries.add(e);
			}
		}
		if (mode != 0x01 || entries.size() != count) {
			throw new Status(ST_PARAM);
		}
		List<Integer> digits = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			digits.add(i);
		}
		Collections.shuffle(digits, rnd);
		StringBuilder out = new StringBuilder();
		for (String e : entries) {
			String[] f = e.split("\\|", -1);
			if (f.length != 6) {
				throw new Status(ST_PARAM);
			}
			if (f[0].equals("N")) {
				if (digits.isEmpty()) {
					throw new Status(ST_PARAM);
				}
				f[1] = String.valueOf(digits.remove(0));
			}
			out.append(String.join("|", f)).append('-');
		}
		return cat(new byte[]{0}, ll(out.toString().getBytes(StandardCharsets.US_ASCII)));
	}

	// ---- bytes ----

	/** @return n bytes from rnd */
	static byte[] random(SecureRandom rnd, int n) {
		byte[] b = new byte[n];
		rnd.nextBytes(b);
		return b;
	}

	/** @return the 4-digit value of two BCD bytes (the LL of an LLVAR) */
	static int bcd(byte hi, byte lo) {
		return ((hi >> 4) & 0x0F) * 1000 + (hi & 0x0F) * 100 + ((lo >> 4) & 0x0F) * 10 + (lo & 0x0F);
	}

	/** @return the 2 bytes at off of p, most significant first */
	static int word(byte[] p, int off) {
		return ((p[off] & 0xFF) << 8) | (p[off + 1] & 0xFF);
	}

	static byte[] ll(byte[] data) {
		int n = data.length;
		return cat(new byte[]{(byte) (((n / 1000) << 4) | (n / 100 % 10)), (byte) (((n / 10 % 10) << 4) | (n % 10))}, data);
	}

	/** @return the parts joined */
	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.writeBytes(p);
		}
		return o.toByteArray();
	}

	/** @return b cut or zero-padded to n bytes */
	static byte[] block(byte[] b, int n) {
		return java.util.Arrays.copyOf(b, n);
	}

	static byte[] last(byte[] b, int n) {
		return java.util.Arrays.copyOfRange(b, b.length - n, b.length);
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	static boolean startsWith(byte[] b, byte[] prefix) {
		return prefix.length <= b.length && java.util.Arrays.equals(java.util.Arrays.copyOf(b, prefix.length), prefix);
	}
}
