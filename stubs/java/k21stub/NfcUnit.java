/*
 * Stand-in for the K21's NFC reader (CLA 2E), part of the K21 device stand-in. The card in the
 * field is the contactless card of card.present=rf (rf.type, rf.uid, rf.atqa, rf.sak); its chip
 * answers as SimCard says.
 *
 * 2E 01 [on/off] the RF field -> [00]. 2E 03 [on/off] auto poll -> [00]. 2E 05 [b] halt the card
 * -> [00]. 2E 04 [card type, not read] search -> [04][type][LLVAR UID][LLVAR ATQA][LLVAR SAK]
 * (turns the field on and wakes a halted card), no card -> [00].
 * 2E 02 [cmd][LLVAR C-APDU] -> [00][LLVAR R-APDU] with the field on and a card not halted,
 * else [01] (the cmd byte is not read).
 */
package k21stub;

import java.io.ByteArrayOutputStream;

public class NfcUnit implements K21Device.Unit {

	private final K21Device dev;
	/** Whether the RF field is on. */
	public boolean field = false;
	/** Whether the card was halted. */
	public boolean halted = false;

	NfcUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		boolean card = SimCard.present(dev).equals("rf");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		switch (ins) {
			case 0x01:
				field = p[0] != 0;
				return new byte[]{0};
			case 0x03:
				return new byte[]{0};
			case 0x05:
				halted = true;
				return new byte[]{0};
			case 0x04:
				if (!card) {
					return new byte[]{0};
				}
				field = true;
				halted = false;
				o.write(4);
				o.write(SimCard.hex(dev, "rf.type", "14")[0]);
				SimCard.llvar(o, SimCard.hex(dev, "rf.uid", ""));
				SimCard.llvar(o, SimCard.hex(dev, "rf.atqa", ""));
				SimCard.llvar(o, SimCard.hex(dev, "rf.sak", ""));
				return o.toByteArray();
			case 0x02:
				if (!card || !field || halted) {
					return new byte[]{1};
				}
				o.write(0);
				SimCard.llvar(o, SimCard.apdu(SimCard.llvarAt(p, 1)));
				return o.toByteArray();
			default:
				throw new K21Device.Fail("01");
		}
	}
}
