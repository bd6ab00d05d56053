/*
 * Stand-in for the K21's MIFARE Plus commands (CLA 5F), part of the K21 device stand-in. The card
 * is the contactless card of card.present=rf (rf.type, rf.uid, rf.atqa, rf.sak, rf.ats), at
 * security level 3; its blocks (16 bytes each, all 00 at first) are kept here while its UID stays.
 * Status byte: 00 ok, 01 no card / refused.
 *
 * 5F 01 -> [00 card in the field / 01 none]. 5F 02 -> [00][LLVAR UID][LLVAR ATQA][LLVAR SAK].
 * 5F 03 -> [00][LLVAR ATS]. 5F 05 [key type][key number 2][LLVAR AES key 16] -> [s] loads a key.
 * 5F 04 [caps 3][key number 2][LLVAR][LLVAR][LLVAR KMF] authenticates with a loaded key ->
 *       [00][LLVAR PICC caps 6][LLVAR PCD caps 6: the 3 given, 00 00 00][LLVAR KMF as given].
 * 5F 06 [mode] -> [00]. 5F 09 -> [00][rf.type][03]. 5F 0A -> [00], authentication dropped.
 * 5F 07 [type][key type][sector][block][2][key index][LLVAR] -> [00][the block's 16 bytes]
 *       (authenticated; the sector byte is not read: the block number is the card's).
 * 5F 08 [key type][block][2][LLVAR data, n x 16] -> [s] writes blocks from block on (authenticated).
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MifarePlusUnit implements K21Device.Unit {

	private final K21Device dev;
	private final Map<Integer, byte[]> blocks = new HashMap<>();
	private final Map<Integer, byte[]> keys = new HashMap<>();
	private String uid = "";
	/** Whether the card is authenticated. */
	public boolean authenticated = false;

	MifarePlusUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		boolean card = SimCard.present(dev).equals("rf");
		if (!uid.equals(dev.prop("rf.uid", ""))) {
			uid = dev.prop("rf.uid", "");
			blocks.clear();
			authenticated = false;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		if (!card && ins != 0x05 && ins != 0x06) {
			return new byte[]{1};
		}
		switch (ins) {
			case 0x01:
				break;
			case 0x02:
				SimCard.llvar(o, SimCard.hex(dev, "rf.uid", ""));
				SimCard.llvar(o, SimCard.hex(dev, "rf.atqa", ""));
				SimCard.llvar(o, SimCard.hex(dev, "rf.sak", ""));
				break;
			case 0x03:
				SimCard.llvar(o, SimCard.hex(dev, "rf.ats", ""));
				break;
			case 0x04:
				if (!keys.containsKey(PinPadUnit.word(p, 3))) {
					return new byte[]{1};
				}
				authenticated = true;
				int off = 5;
				off += 2 + SimCard.llvarAt(p, off).length;
				off += 2 + SimCard.llvarAt(p, off).length;
				SimCard.llvar(o, new byte[6]);
				SimCard.llvar(o, new byte[]{p[0], p[1], p[2], 0, 0, 0});
				SimCard.llvar(o, SimCard.llvarAt(p, off));
				break;
			case 0x05:
				byte[] key = SimCard.llvarAt(p, 3);
				if (key.length != 16) {
					return new byte[]{1};
				}
				keys.put(PinPadUnit.word(p, 1), key);
				break;
			case 0x06:
			case 0x0A:
				authenticated = authenticated && ins == 0x06;
				break;
			case 0x07:
				if (!authenticated) {
					return new byte[]{1};
				}
				byte[] b = blocks.getOrDefault(p[3] & 0xFF, new byte[16]);
				o.write(b, 0, 16);
				break;
			case 0x08:
				byte[] data = SimCard.llvarAt(p, 4);
				if (!authenticated || data.length == 0 || data.length % 16 != 0) {
					return new byte[]{1};
				}
				for (int i = 0; i < data.length / 16; i++) {
					blocks.put((p[1] & 0xFF) + i, Arrays.copyOfRange(data, 16 * i, 16 * i + 16));
				}
				break;
			case 0x09:
				o.write(SimCard.hex(dev, "rf.type", "14")[0]);
				o.write(3);
				break;
			default:
				throw new K21Device.Fail("01");
		}
		return o.toByteArray();
	}
}
