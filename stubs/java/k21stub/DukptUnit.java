/*
 * Stand-in for the K21's DUKPT keys (ANSI X9.24-1, TDES), part of the K21 device stand-in: the PIN
 * pad's unit (PinPadUnit, CLA 1A) hands it the DUKPT commands. Each index (0-9) holds an initial
 * key (IPEK), its KSN (10 bytes: key set and device ids, then a 21-bit transaction counter) and
 * the counter of the key used last. Each PIN block, new MAC and data encryption first moves the
 * counter on (skipping counters with more than 10 one bits, as X9.24 does), derives that
 * transaction's key from the IPEK with X9.24's non-reversible key generation, then takes the
 * variant of its use: PIN 00000000000000FF, MAC (request) 000000000000FF00, data (request)
 * 0000000000FF0000, in each half.
 * LL = 2-byte BCD length, then the data. Replies start with a status: 00 OK, 01 parameter error,
 * 02 no key at the index, 03 check value differs, 05 the counter is used up.
 *
 * 1A 17 load: idx · tx (00: the IPEK in clear; else the index of the transport key, 1A 02, it is
 *       3DES ECB encrypted under) · LL IPEK (16) · LL KSN (10) · use (not read) · LL check
 *       value (empty or 8 zero bytes: not checked) -> 00 LL the IPEK's check value (8).
 * 1A 31 -> 00 LL the KSN of the key used last (after a load, the KSN loaded).
 * 1A 32 idx: delete -> 00 (02 none). 1A 33 idx -> 00 the key is there / 02 not.
 * 1A 1A keys type 01: idx · 01 · format (not read) · PAN (20, FF-padded) · LL PIN · LL extra (not
 *       read) · pad type -> 00 LL encrypted block (8). A PIN of 16 hex digits is the clear
 *       block; digits (4-12) are made one by the pad type: 00 the PIN F-padded, 01 ISO 9564
 *       format 0 with the PAN (none: zeros).
 * 1A 04 byte 1 = 01: idx · 01 · use (not read) · 03 · LL data · IV · mode (00 the data as sent,
 *       01 80 then 00 padding) · LL diversify (empty) · burst (00 a new MAC; 01 the next packet
 *       of the last MAC, same key; bit 7 set: the packet is taken in and no MAC is given yet,
 *       8 zero bytes) -> 00 MAC (8): the ANSI X9.19 retail MAC, the IV chained in.
 * 1A 34 data: 01 · idx · type (not read) · pad type (00 FF on the right, 01 00 on the left,
 *       02 00 on the right) · mode (01 ECB, 02 CBC, 03 ECB padded, 04 CBC padded) · LL data ·
 *       IV · LL diversify (empty) -> 00 KSN (10) LL 3DES result.
 */
package k21stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class DukptUnit {

	private static final int ST_PARAM = 0x01, ST_NO_KEY = 0x02, ST_KCV = 0x03, ST_USED_UP = 0x05;
	private static final byte[] PIN_VARIANT = SimCard.unhex("00000000000000FF00000000000000FF");
	private static final byte[] MAC_VARIANT = SimCard.unhex("000000000000FF00000000000000FF00");
	private static final byte[] DATA_VARIANT = SimCard.unhex("0000000000FF00000000000000FF0000");

	/** One index's key. */
	private static final class Slot {
		byte[] ipek;
		byte[] ksn;
		/** The MAC in progress: its key and CBC chain. */
		byte[] macKey, macChain;
	}

	private final Map<Integer, Slot> slots = new HashMap<>();
	/** The PIN pad's keys (the transport keys a load may be encrypted under). */
	private final Map<String, byte[]> keys;
	private Slot last = null;

	DukptUnit(Map<String, byte[]> keys) {
		this.keys = keys;
	}

	byte[] load(GmUnit.Fields in) {
		int idx = index(in.u8()), tx = in.u8();
		byte[] ipek = in.ll(), ksn = in.ll();
		in.u8();
		byte[] kcv = in.ll();
		if (ipek.length != 16 || ksn.length != 10) {
			return new byte[]{ST_PARAM};
		}
		if (tx != 0) {
			byte[] t = keys.get("T:" + tx);
			if (t == null) {
				return new byte[]{ST_NO_KEY};
			}
			ipek = PinPadUnit.ecb(PinPadUnit.TDES, t, ipek, false);
		}
		byte[] own = PinPadUnit.kcv(PinPadUnit.TDES, ipek);
		if (kcv.length > 0 && !Arrays.equals(kcv, new byte[kcv.length]) && !PinPadUnit.startsWith(own, kcv)) {
			return new byte[]{ST_KCV};
		}
		Slot s = new Slot();
		s.ipek = ipek;
		s.ksn = ksn;
		slots.put(idx, s);
		last = s;
		return PinPadUnit.cat(new byte[]{0}, PinPadUnit.ll(own));
	}

	byte[] ksn() {
		return last == null ? new byte[]{ST_NO_KEY} : PinPadUnit.cat(new byte[]{0}, PinPadUnit.ll(last.ksn));
	}

	byte[] exists(int idx) {
		return new byte[]{(byte) (slots.containsKey(index(idx)) ? 0 : ST_NO_KEY)};
	}

	byte[] delete(int idx) {
		Slot s = slots.remove(index(idx));
		if (s == last) {
			last = null;
		}
		return new byte[]{(byte) (s != null ? 0 : ST_NO_KEY)};
	}

	/** @param clear the clear PIN block (PinPadUnit's format), or null for a PIN that fits none */
	byte[] pinBlock(int idx, byte[] clear) {
		Slot s = slots.get(index(idx));
		if (s == null) {
			return new byte[]{ST_NO_KEY};
		}
		if (clear == null) {
			return new byte[]{ST_PARAM};
		}
		byte[] key = next(s, PIN_VARIANT);
		if (key == null) {
			return new byte[]{ST_USED_UP};
		}
		return PinPadUnit.cat(new byte[]{0}, PinPadUnit.ll(PinPadUnit.ecb(PinPadUnit.TDES, key, clear, true)));
	}

	byte[] mac(int idx, byte[] data, byte[] iv, int mode, int burst) {
		Slot s = slots.get(index(idx));
		if (s == null) {
			return new byte[]{ST_NO_KEY};
		}
		if (mode > 1) {
			return new byte[]{ST_PARAM};
		}
		if (mode == 0x01) {
			data = Arrays.copyOf(PinPadUnit.cat(data, new byte[]{(byte) 0x80}), (data.length + 8) / 8 * 8);
		}
		if ((burst & 0x01) == 0 || s.macKey == null) {
			s.macKey = next(s, MAC_VARIANT);
			if (s.macKey == null) {
				return new byte[]{ST_USED_UP};
			}
			s.macChain = PinPadUnit.block(iv, 8);
		}
		byte[] left = Arrays.copyOf(s.macKey, 8), right = Arrays.copyOfRange(s.macKey, 8, 16);
		if (data.length > 0) {
			s.macChain = PinPadUnit.last(PinPadUnit.cbc(PinPadUnit.DES, left, s.macChain, data, true), 8);
		}
		if ((burst & 0x80) != 0) {
			return new byte[9];
		}
		byte[] mac = PinPadUnit.ecb(PinPadUnit.DES, left, PinPadUnit.ecb(PinPadUnit.DES, right, s.macChain, false), true);
		return PinPadUnit.cat(new byte[]{0}, mac);
	}

	byte[] data(GmUnit.Fields in, int ivLen) {
		in.u8();
		int idx = index(in.u8());
		in.u8();
		int padType = in.u8(), mode = in.u8();
		byte[] data = in.ll(), iv = in.fixed(ivLen);
		if (in.ll().length > 0 || mode < 1 || mode > 4 || padType > 2) {
			return new byte[]{ST_PARAM};
		}
		Slot s = slots.get(idx);
		if (s == null) {
			return new byte[]{ST_NO_KEY};
		}
		if (mode >= 3 && data.length % 8 != 0) {
			byte[] fill = new byte[8 - data.length % 8];
			Arrays.fill(fill, (byte) (padType == 0 ? 0xFF : 0x00));
			data = padType == 1 ? PinPadUnit.cat(fill, data) : PinPadUnit.cat(data, fill);
		}
		if (data.length % 8 != 0) {
			return new byte[]{ST_PARAM};
		}
		byte[] key = next(s, DATA_VARIANT);
		if (key == null) {
			return new byte[]{ST_USED_UP};
		}
		byte[] out = mode % 2 == 1 ? PinPadUnit.ecb(PinPadUnit.TDES, key, data, true)
				: PinPadUnit.cbc(PinPadUnit.TDES, key, PinPadUnit.block(iv, 8), data, true);
		return PinPadUnit.cat(new byte[]{0}, s.ksn, PinPadUnit.ll(out));
	}

	/**
	 * Moves the slot's counter on and derives that transaction's key.
	 *
	 * @return the key XOR the variant, or null when the counter is used up
	 */
	private byte[] next(Slot s, byte[] variant) {
		int c = counter(s.ksn) + 1;
		while (Integer.bitCount(c) > 10) {
			c += Integer.lowestOneBit(c);
		}
		if (c > 0x1FFFFF) {
			return null;
		}
		s.ksn = s.ksn.clone();
		s.ksn[7] = (byte) ((s.ksn[7] & 0xE0) | (c >> 16));
		s.ksn[8] = (byte) (c >> 8);
		s.ksn[9] = (byte) c;
		last = s;
		return PinPadUnit.xor(transactionKey(s.ipek, s.ksn), variant);
	}

	private static int counter(byte[] ksn) {
		return ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
	}

	/** @return the key of the KSN's counter, derived from the IPEK (ANSI X9.24-1) */
	static byte[] transactionKey(byte[] ipek, byte[] ksn) {
		byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
		reg[5] &= (byte) 0xE0;
		reg[6] = 0;
		reg[7] = 0;
		int c = counter(ksn);
		byte[] key = ipek;
		for (int bit = 0x100000; bit > 0; bit >>= 1) {
			if ((c & bit) != 0) {
				reg[5] |= (byte) (bit >> 16);
				reg[6] |= (byte) (bit >> 8);
				reg[7] |= (byte) bit;
				key = nonReversible(key, reg);
			}
		}
		return key;
	}

	private static byte[] nonReversible(byte[] key, byte[] reg) {
		byte[] right = half(key, 1);
		byte[] r2 = PinPadUnit.xor(PinPadUnit.ecb(PinPadUnit.DES, half(key, 0), PinPadUnit.xor(reg, right), true), right);
		byte[] k = PinPadUnit.xor(key, SimCard.unhex("C0C0C0C000000000C0C0C0C000000000"));
		byte[] r1 = PinPadUnit.xor(PinPadUnit.ecb(PinPadUnit.DES, half(k, 0), PinPadUnit.xor(reg, half(k, 1)), true), half(k, 1));
		return PinPadUnit.cat(r1, r2);
	}

	private static byte[] half(byte[] key, int which) {
		return Arrays.copyOfRange(key, which * 8, which * 8 + 8);
	}

	private static int index(int idx) {
		if (idx > 9) {
			throw new IllegalArgumentException("DUKPT index " + idx);
		}
		return idx;
	}
}
