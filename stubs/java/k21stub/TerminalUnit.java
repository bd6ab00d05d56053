/*
 * Stand-in for the K21's terminal commands (CLA F1), part of the K21 device stand-in.
 * F1 01 device info (also the host's ping): serial number (12), privatisation (1), application
 * version (16), reserved (10), device status (1), firmware version (64), LLVAR CSN, LLVAR KSN,
 * product ID (2), manufacturer ID (2), LLVAR production SN, LLVAR boot version; the texts from
 * the keys terminal.sn, terminal.app, terminal.firmware, terminal.csn, terminal.ksn,
 * terminal.producesn, terminal.boot (the serial number, CSN and KSN as ParamUnit holds them).
 * F1 04 [mode] sets the safe mode, F1 07 reads it back -> [mode]. F1 05 -> [tamper state] (0 none,
 * 1 hardware attack, 2 security register error, 3 file check error): what the key terminal.tamper
 * says, latched until FE 05 clears it. F1 06 -> the 4-byte security register (the tamper state).
 * F1 10 [count] -> [00] for a PIN count of 1 or more, else [01].
 * 1F 01 [01][length: /100, BCD %100][text] (StringData) answers no data (the text is not kept).
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class TerminalUnit implements K21Device.Unit {

	private final K21Device dev;
	/** The safe mode F1 04 set. */
	public int safeMode = 0;
	/** The latched tamper state. */
	public int tamper = 0;

	TerminalUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x01:
				return deviceInfo(null);
			case 0x04:
				if (p.length != 1) {
					throw new K21Device.Fail("01");
				}
				safeMode = p[0];
				return new byte[0];
			case 0x05:
				return new byte[]{(byte) tamper()};
			case 0x06:
				return new byte[]{0, 0, 0, (byte) tamper()};
			case 0x07:
				return new byte[]{(byte) safeMode};
			case 0x10:
				return new byte[]{(byte) (p.length == 1 && p[0] > 0 ? 0x00 : 0x01)};
			default:
				throw new K21Device.Fail("01");
		}
	}

	/** @return the tamper state, latched from the key terminal.tamper */
	int tamper() {
		int now = Integer.parseInt(dev.prop("terminal.tamper", "0"));
		if (now != 0) {
			tamper = now;
		}
		return tamper;
	}

	/** @return F1 01's reply; firmware null for the application's version */
	byte[] deviceInfo(String firmware) {
		ParamUnit param = (ParamUnit) dev.unit(0xFF);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		fixed(o, param.product(ParamUnit.SN), 12);
		o.write(0x01);
		fixed(o, dev.prop("terminal.app", "APP.V1.0.0"), 16);
		fixed(o, "", 10);
		o.write(0x00);
		fixed(o, firmware != null ? firmware : dev.prop("terminal.firmware", "FW.K21.V1.0.0"), 64);
		llvar(o, param.product(ParamUnit.CSN));
		llvar(o, param.product(ParamUnit.KSN));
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
		SimCard.llvar(o, s.getBytes(StandardCharsets.UTF_8));
	}

	/** 1F 01: text the host writes (checked, not kept). */
	static class StringData implements K21Device.Unit {
		@Override
		public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
			if (ins != 0x01 || p.length < 3 || p[0] != 0x01) {
				throw new K21Device.Fail("01");
			}
			int len = (p[1] & 0xFF) * 100 + ((p[2] >> 4) & 0x0F) * 10 + (p[2] & 0x0F);
			if (p.length != 3 + len) {
				throw new K21Device.Fail("01");
			}
			return new byte[0];
		}
	}
}
