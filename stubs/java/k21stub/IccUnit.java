/*
 * Stand-in for the K21's IC, PSAM and contactless card slots (CLA E1), part of the K21 device
 * stand-in. Slot 0 holds the inserted IC card (card.present=ic, ATR from ic.atr), slots 1-3 the
 * PSAM cards (always there, ATR from psam.atr), slot 4 the contactless card (card.present=rf, its
 * ATS rf.ats given as the ATR). The cards' chips answer as SimCard says (the IC and contactless
 * cards as EMV cards).
 *
 * E1 01 [slot] -> [00 none / 01 present / 02 powered]. E1 03 [slot] power up -> [LLVAR ATR].
 * E1 04 [slot] power down. E1 05 [slot][LLVAR C-APDU] -> [LLVAR R-APDU] (the card powered).
 * E1 07 [slot][timeout][LLVAR C-APDU] -> [LLVAR R-APDU] (SAM command, the card powered).
 * E1 08 [timeout] -> [LLVAR the code read] (qr.code; empty: response code 02, timeout).
 * A card absent or not powered: response code 99. E1 06, 09..0F: the ID card reader (IdCardUnit).
 */
package k21stub;

import java.nio.charset.StandardCharsets;

public class IccUnit implements K21Device.Unit {

	private final K21Device dev;
	private final IdCardUnit idCard;
	/** Whether each slot's card is powered. */
	public final boolean[] powered = new boolean[5];

	IccUnit(K21Device dev) {
		this.dev = dev;
		this.idCard = new IdCardUnit(dev);
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x01:
				return new byte[]{(byte) (!present(p[0]) ? 0 : powered[p[0]] ? 2 : 1)};
			case 0x03:
				if (!present(p[0])) {
					throw new K21Device.Fail("99");
				}
				powered[p[0]] = true;
				return PinPadUnit.ll(SimCard.hex(dev, p[0] == 0 ? "ic.atr" : p[0] == 4 ? "rf.ats" : "psam.atr", ""));
			case 0x04:
				if (p[0] >= 0 && p[0] < 5) {
					powered[p[0]] = false;
				}
				return new byte[0];
			case 0x05:
				return PinPadUnit.ll(SimCard.apdu(dev, powered(p[0]), SimCard.llvarAt(p, 1)));
			case 0x07:
				return PinPadUnit.ll(SimCard.apdu(dev, powered(p[0]), SimCard.llvarAt(p, 2)));
			case 0x08:
				byte[] code = dev.prop("qr.code", "").getBytes(StandardCharsets.UTF_8);
				if (code.length == 0) {
					throw new K21Device.Fail("02");
				}
				return PinPadUnit.ll(code);
			default:
				return idCard.handle(ins, p);
		}
	}

	private boolean present(int slot) {
		String card = SimCard.present(dev);
		boolean in = slot == 0 ? card.equals("ic") : slot == 4 ? card.equals("rf") : slot > 0 && slot < 4;
		if (!in && slot >= 0 && slot < 5) {
			powered[slot] = false; // a card taken away is powered down
			if (!card.equals("ic") && !card.equals("rf")) {
				SimCard.removed();
			}
		}
		return in;
	}

	/** @return the slot, when its card is there and powered */
	private int powered(int slot) throws K21Device.Fail {
		if (!present(slot) || !powered[slot]) {
			throw new K21Device.Fail("99");
		}
		return slot;
	}
}
