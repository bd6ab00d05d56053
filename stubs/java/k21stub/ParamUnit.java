/*
 * Stand-in for the K21's parameter commands (CLA FF), part of the K21 device stand-in.
 * FF 0B hardware info: 00 · LL the hardware-info block, given in hex by the key
 * terminal.hardware: entries of tag (1 byte), length (1 byte), value; tag 01 the screen
 * (00 none, 01 display, 02 touch screen). Default 010102, a touch screen.
 */
package k21stub;

public class ParamUnit implements K21Device.Unit {

	private final K21Device dev;

	ParamUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		if (ins == 0x0B) {
			return PinPadUnit.cat(new byte[]{0}, PinPadUnit.ll(PinPadUnit.unhex(dev.prop("terminal.hardware", "010102"))));
		}
		throw new K21Device.Fail("01");
	}
}
