/*
 * Stand-in for the K21's card readers (CLA D1), part of the K21 device stand-in.
 * D1 07 [00 open / 01 close] the magnetic stripe reader.
 */
package k21stub;

public class CardUnit implements K21Device.Unit {

	private final K21Device dev;
	/** Whether the magnetic stripe reader is open. */
	public boolean magOpen = false;

	CardUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		if (ins == 0x07 && p.length == 1) {
			magOpen = p[0] == 0x00;
			return new byte[0];
		}
		throw new K21Device.Fail("01");
	}
}
