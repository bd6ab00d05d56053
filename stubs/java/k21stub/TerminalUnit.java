/*
 * Stand-in for the K21's terminal commands (CLA F1), part of the K21 device stand-in.
 * F1 01 device info (also the host's ping): serial number (12), privatisation (1), application
 * version (16), reserved (10), device status (1), firmware version (64), LLVAR CSN, LLVAR KSN,
 * product ID (2), manufacturer ID (2), LLVAR production SN, LLVAR boot version; the texts from
 * the keys terminal.sn, terminal.app, terminal.firmware, terminal.csn, terminal.ksn,
 * terminal.producesn, terminal.boot.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class TerminalUnit implements K21Device.Unit {

	private final K21Device dev;

	TerminalUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		if (ins == 0x01) {
			return deviceInfo();
		}
		throw new K21Device.Fail("01");
	}

	private byte[] deviceInfo() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		fixed(o, dev.prop("terminal.sn", "K21SIM000001"), 12);
		o.write(0x01);
		fixed(o, dev.prop("terminal.app", "APP.V1.0.0"), 16);
		fixed(o, "", 10);
		o.write(0x00);
		fixed(o, dev.prop("terminal.firmware", "FW.K21.V1.0.0"), 64);
		llvar(o, dev.prop("terminal.csn", "CSN0001"));
		llvar(o, dev.prop("terminal.ksn", ""));
		o.write(0x00);
		o.write(0x01);
		o.write(0x00);
		o.write(0x02);
		llvar(o, dev.prop("terminal.producesn", "P0001"));
		llvar(o, dev.prop("terminal.boot", "Boot.V1.0.0"));
		return o.toByteArray();
	}

	static void fixed(ByteArrayOutputStream o, String s, int len) {
		byte[] b = new byte[len];
		byte[] t = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 0, Math.min(len, t.length));
		o.write(b, 0, len);
	}

	static void llvar(ByteArrayOutputStream o, String s) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		o.write(((t.length / 1000) << 4) | (t.length / 100 % 10));
		o.write(((t.length / 10 % 10) << 4) | (t.length % 10));
		o.write(t, 0, t.length);
	}
}
