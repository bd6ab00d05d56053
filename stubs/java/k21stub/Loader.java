/*
 * Stand-in for the K21's power line and boot loader, part of the K21 device stand-in.
 * Power: the GPIO stand-in (stubs/native/k21power.c) writes "<on 0/1> <count of power-ons>" to
 * the file that the system property "k21.power" names (default target/k21-power); a file older
 * than this JVM is ignored (no file: powered). While off, the K21 hears nothing. Each power-on
 * boots the application; a raw "SUDO" written before the first frame after a power-on starts the
 * loader instead. The loader answers F1 01 (firmware version "Boot.V1.0.0") and 1D 09 (the
 * firmware download, checked by its MD5, see SystemUnit) and nothing else, until the next
 * power-on starts the application again.
 */
package k21stub;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class Loader {

	/** The loader's version, which it reports as the firmware version. */
	public static final String VERSION = "Boot.V1.0.0";

	private static final long JVM_START = ManagementFactory.getRuntimeMXBean().getStartTime();

	/** Whether the loader runs (true) or the application (false). */
	public boolean on = false;
	/** Power-ons seen, as the power file counts them. */
	private String boots = null;
	/** Just booted: no frame yet, so a "SUDO" still starts the loader. */
	private boolean window = false;

	/**
	 * Sees the power line before the K21 takes what the host wrote.
	 *
	 * @return false while the K21 has no power
	 */
	boolean hear(byte[] b, int off, int len) {
		String[] power = {"1", "0"};
		File f = new File(System.getProperty("k21.power", "target/k21-power"));
		if (f.isFile() && f.lastModified() >= JVM_START) {
			try {
				power = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim().split(" ");
			} catch (IOException e) {
				throw new IllegalStateException("k21.power " + f + ": " + e);
			}
		}
		if ("0".equals(power[0])) {
			return false;
		}
		if (!power[1].equals(boots)) {
			boots = power[1];
			on = false;
			window = true;
		}
		if (window && new String(b, off, len, StandardCharsets.ISO_8859_1).contains("SUDO")) {
			on = true;
		}
		return true;
	}

	/** @return the unit that serves a CLA now: the loader's own while it runs */
	K21Device.Unit unit(int cla, Map<Integer, K21Device.Unit> units) {
		window = false;
		if (!on) {
			return units.get(cla);
		}
		if (cla == 0xF1) {
			return (ins, p) -> {
				if (ins != 0x01) {
					throw new K21Device.Fail("99");
				}
				return ((TerminalUnit) units.get(0xF1)).deviceInfo(VERSION);
			};
		}
		if (cla == 0x1D) {
			return (ins, p) -> {
				if (ins != 0x09) {
					throw new K21Device.Fail("99");
				}
				return units.get(0x1D).handle(ins, p);
			};
		}
		return null;
	}
}
