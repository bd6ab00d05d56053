/*
 * Stand-in for the K21's feature flags and security reset (CLA FE), part of the K21 device
 * stand-in. FE 01 [key] enables a feature, FE 02 [key] disables it, FE 03 clears them all;
 * FE 05 clears the security state: the latched tamper state and the safe mode (TerminalUnit).
 */
package k21stub;

import java.util.TreeSet;

public class FeatureUnit implements K21Device.Unit {

	private final K21Device dev;
	/** The features enabled. */
	public final TreeSet<Integer> enabled = new TreeSet<>();

	FeatureUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		if ((ins == 0x01 || ins == 0x02) && p.length != 1) {
			throw new K21Device.Fail("01");
		}
		switch (ins) {
			case 0x01:
				enabled.add(p[0] & 0xFF);
				return new byte[0];
			case 0x02:
				enabled.remove(p[0] & 0xFF);
				return new byte[0];
			case 0x03:
				enabled.clear();
				return new byte[0];
			case 0x05:
				TerminalUnit t = (TerminalUnit) dev.unit(0xF1);
				t.tamper = 0;
				t.safeMode = 0;
				return new byte[0];
			default:
				throw new K21Device.Fail("01");
		}
	}
}
