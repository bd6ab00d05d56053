/*
 * Part of the K21 device stand-in: the cards a person presents, as the properties file describes
 * them (key card.present: none, swipe, ic, rf, memory, idcard), and the chip of the simulated IC,
 * PSAM and contactless cards, which answers command APDUs:
 * SELECT (INS A4) by name -> FCI (6F: 84 DF name, A5 empty) 90 00; SELECT by other means -> 90 00;
 * fewer than 4 bytes -> 67 00; any other INS -> 6D 00.
 */
package k21stub;

import java.io.ByteArrayOutputStream;

final class SimCard {

	private SimCard() {
	}

	/** @return the card presented: none, swipe, ic, rf, memory or idcard */
	static String present(K21Device dev) {
		return dev.prop("card.present", "none");
	}

	/** @return a key's value read as hex digits (spaces allowed) */
	static byte[] hex(K21Device dev, String key, String def) {
		String h = dev.prop(key, def).replace(" ", "");
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Writes LLVAR: 2 bytes BCD length, then the data. */
	static void llvar(ByteArrayOutputStream o, byte[] b) {
		o.write(((b.length / 1000) << 4) | (b.length / 100 % 10));
		o.write(((b.length / 10 % 10) << 4) | (b.length % 10));
		o.write(b, 0, b.length);
	}

	/** @return the LLVAR at off of p (2 bytes BCD length, then the data) */
	static byte[] llvarAt(byte[] p, int off) {
		int len = bcd(p[off]) * 100 + bcd(p[off + 1]);
		byte[] b = new byte[len];
		System.arraycopy(p, off + 2, b, 0, len);
		return b;
	}

	private static int bcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	/** @return the chip's response APDU (data, SW1, SW2) to a command APDU */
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
