/*
 * Stand-in for the K21's card readers (CLA D1), part of the K21 device stand-in. The card a
 * person presents comes from the key card.present (see SimCard); a swiped card's tracks from
 * mag.track1..3 (ASCII, no sentinels), a contactless card from rf.type, rf.uid, rf.atqa.
 *
 * D1 01 search [mask 1 swipe/2 IC/4 RF][timeout] -> 01 01 swiped, 02 02 IC inserted (or memory
 *       card), 04 [type][LLVAR UID] tapped; none within the mask -> response code 02 (timeout),
 *       at once, as if the time had run out.
 * D1 02 stop search. D1 06 [1/0] LRC check on/off. D1 07 [00 open / 01 close] the stripe reader.
 * D1 04 plain tracks [track mask][beep] -> [00][PAN 10 bytes BCD, F-padded][name 20][00]
 *       [LLVAR tk1][LLVAR tk2][LLVAR tk3][valid: FF with the LRC check off, else bit 0/1/2 for
 *       each track read]. PAN from track 2 (before '='), else track 1; name from track 1.
 * D1 05 encrypted tracks [38 bytes + source track, see CmdMagcard] -> [00][PAN][name][00]
 *       [LLVAR enc tk1][LLVAR enc tk2][LLVAR enc tk3][YYMM][service code 3][10 x 00][LLVAR patch].
 *       Each track's ASCII, padded with 00 to 8 bytes, is encrypted with 3DES ECB under the
 *       stand-in's track key mag.key (16 bytes hex, K1 K2 K1); every track the card holds is
 *       given, and the request's selection, key index and algorithm bytes are not read.
 * D1 08 swipe status -> 00 swiped (reader open and a card swiped), 01 idle.
 * D1 09 insert status -> 02 an IC or memory card inserted, 00 none.
 * D1 0A contactless status -> 04 [type][LLVAR UID][LLVAR ATQA] tapped, 00 none.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CardUnit implements K21Device.Unit {

	private final K21Device dev;
	/** Whether the magnetic stripe reader is open. */
	public boolean magOpen = false;
	/** Whether the track LRC is checked (D1 06). */
	public boolean checkLrc = true;

	CardUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		String card = SimCard.present(dev);
		boolean inserted = card.equals("ic") || card.equals("memory");
		switch (ins) {
			case 0x01:
				if (card.equals("swipe") && (p[0] & 1) != 0) {
					return new byte[]{1, 1};
				} else if (inserted && (p[0] & 2) != 0) {
					return new byte[]{2, 2};
				} else if (card.equals("rf") && (p[0] & 4) != 0) {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					o.write(4);
					o.write(SimCard.hex(dev, "rf.type", "14")[0]);
					SimCard.llvar(o, SimCard.hex(dev, "rf.uid", ""));
					return o.toByteArray();
				}
				throw new K21Device.Fail("02");
			case 0x02:
				return new byte[0];
			case 0x04:
				return tracks(p[0], false);
			case 0x05:
				return tracks(7, true);
			case 0x06:
				checkLrc = p[0] != 0;
				return new byte[0];
			case 0x07:
				magOpen = p[0] == 0x00;
				return new byte[0];
			case 0x08:
				return new byte[]{(byte) (magOpen && card.equals("swipe") ? 0x00 : 0x01)};
			case 0x09:
				return new byte[]{(byte) (inserted ? 0x02 : 0x00)};
			case 0x0A:
				if (!card.equals("rf")) {
					return new byte[]{0};
				}
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				o.write(4);
				o.write(SimCard.hex(dev, "rf.type", "14")[0]);
				SimCard.llvar(o, SimCard.hex(dev, "rf.uid", ""));
				SimCard.llvar(o, SimCard.hex(dev, "rf.atqa", ""));
				return o.toByteArray();
			default:
				throw new K21Device.Fail("01");
		}
	}

	private byte[] tracks(int mask, boolean encrypt) throws K21Device.Fail {
		boolean swiped = SimCard.present(dev).equals("swipe");
		String[] tk = new String[3];
		for (int i = 0; i < 3; i++) {
			tk[i] = swiped && (mask & (1 << i)) != 0 ? dev.prop("mag.track" + (i + 1), "") : "";
		}
		String pan = tk[1].contains("=") ? tk[1].substring(0, tk[1].indexOf('='))
				: tk[0].contains("^") ? tk[0].substring(1, tk[0].indexOf('^')) : "";
		String name = tk[0].split("\\^").length > 1 ? tk[0].split("\\^")[1] : "";
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.writeBytes(SimCard.unhex((pan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20)));
		o.write(Arrays.copyOf((name + "                    ").substring(0, 20).getBytes(StandardCharsets.US_ASCII), 20), 0, 20);
		o.write(0);
		int valid = 0;
		for (int i = 0; i < 3; i++) {
			byte[] t = tk[i].getBytes(StandardCharsets.US_ASCII);
			SimCard.llvar(o, encrypt && t.length > 0 ? encrypt(t) : t);
			valid |= t.length > 0 ? 1 << i : 0;
		}
		if (!encrypt) {
			o.write(checkLrc ? valid : 0xFF);
			return o.toByteArray();
		}
		String rest = tk[1].contains("=") ? tk[1].substring(tk[1].indexOf('=') + 1) + "       " : "       ";
		o.write(rest.substring(0, 7).getBytes(StandardCharsets.US_ASCII), 0, 7);
		o.write(new byte[12], 0, 12); // 10 bytes, then an empty LLVAR patch
		return o.toByteArray();
	}

	/** 3DES ECB under mag.key (16 bytes: K1 K2, used as K1 K2 K1), data padded with 00. */
	private byte[] encrypt(byte[] data) throws K21Device.Fail {
		byte[] k = SimCard.hex(dev, "mag.key", "0123456789ABCDEFFEDCBA9876543210");
		byte[] key = Arrays.copyOf(k, 24);
		System.arraycopy(k, 0, key, 16, 8);
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		} catch (Exception e) {
			throw new K21Device.Fail("99");
		}
	}
}
