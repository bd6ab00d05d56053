/*
 * Part of the K21 device stand-in: the cards a person presents, as the properties file describes
 * them (key card.present: none, swipe, ic, rf, memory, idcard), and the chip of the simulated IC,
 * PSAM and contactless cards, which answers command APDUs.
 * PSAM (slots 1-3): SELECT (INS A4) by name -> FCI (6F: 84 DF name, A5 empty) 90 00; SELECT by
 * other means -> 90 00; fewer than 4 bytes -> 67 00; any other INS -> 6D 00.
 * IC card (slot 0) and contactless card (slot 4): an EMV (PBOC) card whose data come from the keys
 * ic.* (read afresh at each command); what it keeps itself (ATC, PIN tries, blocked) lasts until
 * the card is taken away (a slot found empty):
 * - SELECT 1PAY.SYS.DDF01 (PSE, records at SFI 1) or 2PAY.SYS.DDF01 (PPSE, the entries in its
 *   FCI); SELECT of an application (ic.apps; a name that starts an AID selects it) -> FCI with
 *   label, priority, PDOL 9F7A 9F02 5F2A, preferred name, log entries 9F4D (SFI 11) and DF4D
 *   (SFI 12), 10 records each; 62 83 after it, when blocked; any other name 6A 82.
 * - GET PROCESSING OPTIONS -> format 1: AIP 1C 00 (cardholder verification, terminal risk
 *   management, issuer authentication; no offline data authentication), AFL SFI 2 records 1-2.
 * - READ RECORD: SFI 2 record 1 (57, 5F20), record 2 (5A, 5F24, 5F25, 5F34, 5F28, 9F07, 9F08,
 *   CDOL1 8C, CDOL2 8D, CVM list 8E from ic.cvm, 9F61 9F62); SFI 11 / 12 the logs (ic.log,
 *   ic.loadlog; both in the format 9A 9F21 9F02 9F03 9F1A 5F2A 9F4E 9C 9F36); none -> 6A 83.
 * - GET DATA 9F79 / DF79 (electronic cash balances), 9F51 / DF71 (their currencies), 9F36 (ATC),
 *   9F17 (PIN tries), 9F4F / DF4F (log formats); none -> 6A 88.
 * - VERIFY plaintext PIN block (format 2) against ic.pin: 90 00, 63 Cx, 69 83 (blocked).
 * - GENERATE AC (CDOL data) -> 77 (9F27, 9F36, 9F26, 9F10): the first raises the ATC and gives
 *   what was asked (a TC asked becomes an ARQC unless 9F7A asked for electronic cash and the
 *   balance covers the amount); the second gives TC when asked, unless the issuer's
 *   authentication failed, else AAC. The cryptogram is the 3DES CBC MAC (ISO 9797-1 method 2
 *   padding, last block) under ic.key of the CDOL data, AIP and ATC.
 * - EXTERNAL AUTHENTICATE (91: ARPC 8 + ARC 2): ARPC = 3DES ECB under ic.key of the ARQC XOR
 *   ARC 00..00 -> 90 00, else 63 00.
 * - Issuer scripts (CLA 84): 1E application block, 18 application unblock, 24 PIN unblock
 *   (tries back to 3) -> 90 00.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class SimCard {

	private static final String PSE = "1PAY.SYS.DDF01", PPSE = "2PAY.SYS.DDF01";
	private static final byte[] AIP = {0x1C, 0x00};
	private static final String LOG_FORMAT = "9A039F21039F02069F03069F1A025F2A029F4E149C019F3602";
	/** The EMV chip's own state: the selected DF (-1 none, -2 PSE / PPSE, else the application). */
	private static int selected = -1, atc = 0, tries = 3, acs = 0, issuerAuth = 0;
	private static boolean blocked, ecAsked;
	private static long gpoAmount;
	private static byte[] arqc;

	private SimCard() {
	}

	/** @return the card presented: none, swipe, ic, rf, memory or idcard */
	static String present(K21Device dev) {
		return dev.prop("card.present", "none");
	}

	/** @return a key's value read as hex digits (spaces allowed) */
	static byte[] hex(K21Device dev, String key, String def) {
		return unhex(dev.prop(key, def).replace(" ", ""));
	}

	/** Writes LLVAR: 2 bytes BCD length, then the data. */
	static void llvar(ByteArrayOutputStream o, byte[] b) {
		write(o, PinPadUnit.ll(b));
	}

	/** @return the LLVAR at off of p (2 bytes BCD length, then the data) */
	static byte[] llvarAt(byte[] p, int off) {
		int len = PinPadUnit.bcd(p[off], p[off + 1]);
		byte[] b = new byte[len];
		System.arraycopy(p, off + 2, b, 0, len);
		return b;
	}

	/** The card was taken away: the next one starts afresh. */
	static void removed() {
		selected = -1;
		atc = 0;
		tries = 3;
		blocked = false;
	}

	/** @return the response APDU (data, SW1, SW2) of the card in a slot to a command APDU */
	static byte[] apdu(K21Device dev, int slot, byte[] c) {
		if ((slot != 0 && slot != 4) || c.length < 4) {
			return apdu(c);
		}
		int ins = c[1] & 0xFF;
		byte[] d = c.length > 5 ? Arrays.copyOfRange(c, 5, Math.min(c.length, 5 + (c[4] & 0xFF))) : new byte[0];
		try {
			if ((c[0] & 0xFF) == 0x84) {
				return script(ins);
			}
			switch (ins) {
				case 0xA4:
					return c[2] == 0x04 ? select(dev, slot, d) : apdu(c);
				case 0xB2:
					return record(dev, c[2] & 0xFF, (c[3] & 0xFF) >> 3);
				case 0xA8:
					return gpo(d);
				case 0xCA:
					return getData(dev, PinPadUnit.word(c, 2));
				case 0x20:
					return verify(dev, d);
				case 0xAE:
					return generateAc(dev, c[2] & 0xC0, d);
				case 0x82:
					return externalAuthenticate(dev, d);
				default:
					return sw(0x6D00);
			}
		} catch (RuntimeException e) {
			return sw(0x6F00); // data in the properties the card can't use
		}
	}

	/** @return the card's applications: each its AID (hex) and label */
	private static String[][] apps(K21Device dev) {
		String[] list = dev.prop("ic.apps", "").split(",");
		String[][] a = new String[list.length][];
		for (int i = 0; i < list.length; i++) {
			a[i] = list[i].trim().split(" ", 2);
		}
		return a;
	}

	/** @return the directory entries (61: 4F AID, 50 label, 87 priority) of the applications */
	private static byte[] directory(String[][] apps) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < apps.length; i++) {
			write(o, tlv(0x61, tlv(0x4F, unhex(apps[i][0])), tlv(0x50, ascii(apps[i][1])), tlv(0x87, new byte[]{(byte) (i + 1)})));
		}
		return o.toByteArray();
	}

	private static byte[] select(K21Device dev, int slot, byte[] name) {
		String[][] apps = apps(dev);
		if (new String(name, StandardCharsets.ISO_8859_1).equals(slot == 0 ? PSE : PPSE)) {
			selected = -2;
			return ok(tlv(0x6F, tlv(0x84, name), tlv(0xA5, slot == 0 ? tlv(0x88, new byte[]{1}) : tlv(0xBF0C, directory(apps)))));
		}
		String h = hex(name);
		for (int i = 0; i < apps.length; i++) {
			if (h.length() > 0 && apps[i][0].toUpperCase().startsWith(h)) {
				selected = i;
				acs = 0;
				issuerAuth = 0;
				arqc = null;
				byte[] fci = tlv(0x6F, tlv(0x84, unhex(apps[i][0])), tlv(0xA5, tlv(0x50, ascii(apps[i][1])),
						tlv(0x87, new byte[]{(byte) (i + 1)}), tlv(0x9F38, unhex("9F7A019F02065F2A02")),
						tlv(0x5F2D, ascii("zhen")), tlv(0x9F12, ascii(apps[i][1])),
						tlv(0xBF0C, tlv(0x9F4D, new byte[]{0x0B, 0x0A}), tlv(0xDF4D, new byte[]{0x0C, 0x0A}))));
				return PinPadUnit.cat(fci, blocked ? new byte[]{0x62, (byte) 0x83} : new byte[]{(byte) 0x90, 0x00});
			}
		}
		return sw(0x6A82);
	}

	private static byte[] record(K21Device dev, int rec, int sfi) {
		if (selected == -2 && sfi == 1 && rec == 1) {
			return ok(tlv(0x70, directory(apps(dev))));
		}
		if (selected < 0) {
			return sw(0x6A82);
		}
		String pan = dev.prop("ic.pan", "");
		if (sfi == 2 && rec == 1) {
			String t2 = pan + "D" + dev.prop("ic.expiry", "").substring(0, 4) + "2010000000000";
			return ok(tlv(0x70, tlv(0x57, unhex(t2.length() % 2 == 0 ? t2 : t2 + "F")), tlv(0x5F20, ascii(dev.prop("ic.name", "")))));
		}
		if (sfi == 2 && rec == 2) {
			String cvm = dev.prop("ic.cvm", "pin");
			int rule = cvm.equals("offlinepin") ? 0x01 : cvm.equals("id") ? 0x20 : cvm.equals("none") ? 0x1F : 0x02;
			return ok(tlv(0x70, tlv(0x5A, unhex(pan.length() % 2 == 0 ? pan : pan + "F")), tlv(0x5F24, unhex(dev.prop("ic.expiry", ""))),
					tlv(0x5F25, unhex("200101")), tlv(0x5F34, unhex(dev.prop("ic.psn", "00"))),
					tlv(0x5F28, unhex(dev.prop("ic.country", "0156"))), tlv(0x9F07, unhex("FF00")), tlv(0x9F08, unhex("0030")),
					tlv(0x8C, unhex("9F02069F03069F1A0295055F2A029A039C019F37049F21039F4E14")),
					tlv(0x8D, unhex("8A0295059F3704")), tlv(0x8E, PinPadUnit.cat(new byte[8], new byte[]{(byte) rule, 0x00})),
					tlv(0x9F61, ascii(dev.prop("ic.idnumber", ""))), tlv(0x9F62, unhex(dev.prop("ic.idtype", "00")))));
		}
		String[] logs = sfi == 11 ? dev.prop("ic.log", "").split(";") : sfi == 12 ? dev.prop("ic.loadlog", "").split(";") : new String[0];
		if (rec < 1 || rec > logs.length || logs[rec - 1].trim().isEmpty()) {
			return sw(0x6A83);
		}
		String[] f = logs[rec - 1].trim().split(",");
		byte[] merchant = Arrays.copyOf(f[6].getBytes(Charset.forName("GBK")), 20);
		return ok(PinPadUnit.cat(unhex(f[0] + f[1] + String.format("%012d%012d", Long.parseLong(f[2]), Long.parseLong(f[3])) + f[4] + f[5]),
				merchant, unhex(f[7] + f[8])));
	}

	private static byte[] gpo(byte[] d) {
		if (selected < 0 || blocked) {
			return sw(0x6985);
		}
		ecAsked = d.length > 2 && d[2] == 1;
		gpoAmount = d.length > 8 ? Long.parseLong(hex(Arrays.copyOfRange(d, 3, 9))) : 0;
		return ok(PinPadUnit.cat(new byte[]{(byte) 0x80, 0x06}, AIP, new byte[]{0x10, 0x01, 0x02, 0x00}));
	}

	private static byte[] getData(K21Device dev, int tag) {
		String v;
		switch (tag) {
			case 0x9F79: v = n12(dev.prop("ic.ecbalance", "")); break;
			case 0xDF79: v = n12(dev.prop("ic.ecbalance2", "")); break;
			case 0x9F51: v = dev.prop("ic.currency", "0156"); break;
			case 0xDF71: v = dev.prop("ic.ecbalance2", "").isEmpty() ? "" : dev.prop("ic.currency2", ""); break;
			case 0x9F36: v = String.format("%04X", atc); break;
			case 0x9F17: v = String.format("%02X", tries); break;
			case 0x9F4F: case 0xDF4F: v = LOG_FORMAT; break;
			default: v = "";
		}
		return v.isEmpty() ? sw(0x6A88) : ok(tlv(tag, unhex(v)));
	}

	private static byte[] verify(K21Device dev, byte[] block) {
		if (tries == 0) {
			return sw(0x6983);
		}
		String h = hex(block);
		int n = h.length() > 1 ? Integer.parseInt(h.substring(1, 2), 16) : 0;
		if (h.length() >= 2 + n && h.substring(2, 2 + n).equals(dev.prop("ic.pin", ""))) {
			tries = 3;
			return sw(0x9000);
		}
		return --tries == 0 ? sw(0x6983) : sw(0x63C0 | tries);
	}

	private static byte[] generateAc(K21Device dev, int asked, byte[] d) {
		if (selected < 0 || acs > 1) {
			return sw(0x6985);
		}
		int cid;
		if (acs++ == 0) {
			atc++;
			long ec = Long.parseLong("0" + n12(dev.prop("ic.ecbalance", "")));
			long amount = d.length >= 6 ? Long.parseLong(hex(Arrays.copyOf(d, 6))) : gpoAmount;
			cid = asked == 0x40 && !(ecAsked && amount <= ec) ? 0x80 : asked;
		} else {
			cid = asked == 0x40 && issuerAuth != 2 ? 0x40 : 0x00;
		}
		byte[] atcb = {(byte) (atc >> 8), (byte) atc};
		byte[] data = PinPadUnit.cat(d, AIP, atcb);
		byte[] padded = Arrays.copyOf(PinPadUnit.cat(data, new byte[]{(byte) 0x80}), (data.length / 8 + 1) * 8);
		byte[] ac = PinPadUnit.last(PinPadUnit.cbc(PinPadUnit.TDES, hex(dev, "ic.key", ""), new byte[8], padded, true), 8);
		if (cid == 0x80) {
			arqc = ac;
		}
		return ok(tlv(0x77, tlv(0x9F27, new byte[]{(byte) cid}), tlv(0x9F36, atcb), tlv(0x9F26, ac),
				tlv(0x9F10, new byte[]{0x07, 0x01, 0x01, 0x03, (byte) cid, 0x00, 0x00, 0x00})));
	}

	private static byte[] externalAuthenticate(K21Device dev, byte[] d) {
		if (arqc == null || d.length < 10) {
			return sw(0x6985);
		}
		byte[] x = arqc.clone();
		x[0] ^= d[8];
		x[1] ^= d[9];
		issuerAuth = Arrays.equals(PinPadUnit.ecb(PinPadUnit.TDES, hex(dev, "ic.key", ""), x, true), Arrays.copyOf(d, 8)) ? 1 : 2;
		return sw(issuerAuth == 1 ? 0x9000 : 0x6300);
	}

	private static byte[] script(int ins) {
		if (ins == 0x1E || ins == 0x18) {
			blocked = ins == 0x1E;
		} else if (ins == 0x24) {
			tries = 3;
		} else {
			return sw(0x6D00);
		}
		return sw(0x9000);
	}

	/** @return an amount of cents as 12 BCD digits, or "" for none */
	private static String n12(String cents) {
		return cents.isEmpty() ? "" : String.format("%012d", new BigInteger(cents));
	}

	/** @return the BER-TLV element of a tag (1 or 2 bytes) whose value is the parts joined */
	static byte[] tlv(int tag, byte[]... parts) {
		byte[] v = PinPadUnit.cat(parts);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			o.write(tag >> 8);
		}
		o.write(tag);
		if (v.length > 127) {
			o.write(0x81);
		}
		o.write(v.length);
		write(o, v);
		return o.toByteArray();
	}

	private static void write(ByteArrayOutputStream o, byte[] b) {
		o.write(b, 0, b.length);
	}

	private static byte[] ok(byte[] data) {
		return PinPadUnit.cat(data, new byte[]{(byte) 0x90, 0x00});
	}

	private static byte[] sw(int sw) {
		return new byte[]{(byte) (sw >> 8), (byte) sw};
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** @return the chip's response APDU (data, SW1, SW2) to a command APDU (a PSAM) */
	static byte[] apdu(byte[] c) {
		if (c.length < 4) {
			return new byte[]{0x67, 0x00};
		}
		if ((c[1] & 0xFF) != 0xA4) {
			return new byte[]{0x6D, 0x00};
		}
		int lc = c.length > 5 ? c[4] & 0xFF : 0;
		if (c[2] != 0x04 || lc == 0 || c.length < 5 + lc) {
			return new byte[]{(byte) 0x90, 0x00};
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x6F);
		o.write(lc + 4);
		o.write(0x84);
		o.write(lc);
		o.write(c, 5, lc);
		o.write(0xA5);
		o.write(0x00);
		o.write(0x90);
		o.write(0x00);
		return o.toByteArray();
	}
}
