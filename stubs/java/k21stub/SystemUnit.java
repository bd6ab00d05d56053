/*
 * Stand-in for the K21's system commands (CLA 1D), part of the K21 device stand-in.
 * 01 buzzer [count/mode, Hz, on ms, interval ms: 2 bytes each] (kept in beeps); 02 LED [colour
 * bits 1 blue/2 green/4 yellow/8 red][0 off/1 on/2 blink]; 04 set clock [14 ASCII yyyyMMddHHmmss];
 * 05 -> the clock; 08 reboot; 0A LLVAR data -> the same LLVAR (echo); 0B [b] -> LLVAR [b];
 * 0E -> ASCII count of firmware downloads installed; 0F [channel 0 button cell/1 lithium] ->
 * ASCII ADC reading 0-1023 of 3.3 V, from the keys battery.button, battery.lithium (volts);
 * 12 [baud rate code] -> [00]; 13 [level] sets the client version, 14 -> [level] (FF default).
 * Downloads, each checked with the MD5 of what arrived, computed here:
 * 09 application firmware [step] LLVAR data (1 start, no data; 2 a block; 3 the file's MD5)
 * -> [step] "00" (step 3: + the K21's MD5; a different MD5 is refused with "99"), then installed
 * (also what the loader takes, see Loader); 0D named file: LLVAR name (GBK) [step] LLVAR data,
 * the same steps, kept in files; 17 GM firmware [step] LLVAR data (1 start with the first block,
 * 2 a block, 3 the MD5) -> [step] "00" (step 3: + the K21's MD5, which the host compares);
 * 18 -> [00] a checked GM firmware waits / [01] none; 19 applies it -> [00], or [01] if none.
 * 1A -> the GM module's info (GmUnit).
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SystemUnit implements K21Device.Unit {

	private final K21Device dev;
	/** The buzzer commands heard: {count/mode, Hz, on ms, interval ms}. */
	public final List<int[]> beeps = new ArrayList<>();
	/** The LEDs: colour bit -> 0 off, 1 on, 2 blink. */
	public final Map<Integer, Integer> leds = new HashMap<>();
	/** The clock, as milliseconds ahead of this machine's. */
	private long clockOffset = 0;
	/** Reboots asked for. */
	public int reboots = 0;
	/** The baud rate code 1D 12 set. */
	public int baudCode = -1;
	/** The client version (1D 13). */
	public int level = 0xFF;
	/** The firmware installed last (1D 09), or null. */
	public byte[] firmware = null;
	/** Firmware downloads installed. */
	public int installed = 0;
	/** Named files downloaded (1D 0D). */
	public final Map<String, byte[]> files = new HashMap<>();
	/** The checked GM firmware that waits to be applied (1D 17), and the one applied (1D 19). */
	public byte[] gmWaiting = null, gmApplied = null;
	/** A noisy line: the next this many downloads arrive with a bit of their first block flipped. */
	public int corrupt = 0;

	private final Map<Integer, Download> downloads = new HashMap<>();

	SystemUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		switch (ins) {
			case 0x01:
				K21Device.need(p.length == 8);
				beeps.add(new int[]{PinPadUnit.word(p, 0), PinPadUnit.word(p, 2), PinPadUnit.word(p, 4), PinPadUnit.word(p, 6)});
				return new byte[0];
			case 0x02:
				K21Device.need(p.length == 2 && p[0] != 0 && (p[0] & ~0x0F) == 0 && p[1] >= 0 && p[1] <= 2);
				for (int bit = 1; bit <= 8; bit <<= 1) {
					if ((p[0] & bit) != 0) {
						leds.put(bit, (int) p[1]);
					}
				}
				return new byte[0];
			case 0x04:
				clockOffset = parseTime(new String(p, StandardCharsets.US_ASCII)) - System.currentTimeMillis();
				return new byte[0];
			case 0x05:
				return clock().format(new Date(System.currentTimeMillis() + clockOffset)).getBytes(StandardCharsets.US_ASCII);
			case 0x08:
				reboots++;
				return new byte[0];
			case 0x0A:
				return PinPadUnit.ll(ParamUnit.llvar(p, 0));
			case 0x0B:
				K21Device.need(p.length == 1);
				return PinPadUnit.ll(p);
			case 0x0E:
				return String.valueOf(installed).getBytes(StandardCharsets.US_ASCII);
			case 0x0F:
				K21Device.need(p.length == 1 && (p[0] == 0 || p[0] == 1));
				double volts = Double.parseDouble(dev.prop(p[0] == 0 ? "battery.button" : "battery.lithium", "3.0"));
				long adc = Math.max(0, Math.min(1023, Math.round(volts / 3.3 * 1024)));
				return String.valueOf(adc).getBytes(StandardCharsets.US_ASCII);
			case 0x12:
				K21Device.need(p.length == 1);
				baudCode = p[0] & 0xFF;
				return new byte[]{0x00};
			case 0x13:
				K21Device.need(p.length == 1);
				level = p[0] & 0xFF;
				return new byte[0];
			case 0x14:
				return new byte[]{(byte) level};
			case 0x09:
			case 0x17:
				K21Device.need(p.length >= 3);
				return download(ins, p[0], ParamUnit.llvar(p, 1), null);
			case 0x0D:
				byte[] name = ParamUnit.llvar(p, 0);
				int at = 2 + name.length;
				K21Device.need(p.length >= at + 3);
				return download(ins, p[at], ParamUnit.llvar(p, at + 1), new String(name, java.nio.charset.Charset.forName("GBK")));
			case 0x18:
				return new byte[]{(byte) (gmWaiting != null ? 0x00 : 0x01)};
			case 0x1A: // the GM module's info
				return ((GmUnit) dev.unit(0x2A)).info();
			case 0x19:
				if (gmWaiting == null) {
					return new byte[]{0x01};
				}
				gmApplied = gmWaiting;
				gmWaiting = null;
				return new byte[]{0x00};
			default:
				throw new K21Device.Fail("01");
		}
	}

	/** A download under way: what has arrived, and whether the line spoils its first block. */
	private static final class Download {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final String name;
		boolean noisy;

		Download(String name, boolean noisy) {
			this.name = name;
			this.noisy = noisy;
		}

		void add(byte[] block) {
			if (noisy && block.length > 0) {
				block = block.clone();
				block[0] ^= 0x01;
				noisy = false;
			}
			data.writeBytes(block);
		}
	}

	private byte[] download(int ins, int step, byte[] d, String name) throws K21Device.Fail {
		Download cur = downloads.get(ins);
		if (step == 1) {
			cur = new Download(name, corrupt > 0);
			if (cur.noisy) {
				corrupt--;
			}
			downloads.put(ins, cur);
			if (ins == 0x17) {
				cur.add(d);
			}
			return new byte[]{1, '0', '0'};
		}
		K21Device.need(cur != null && (step == 2 || step == 3) && (name == null || name.equals(cur.name)));
		if (step == 2) {
			cur.add(d);
			return new byte[]{2, '0', '0'};
		}
		downloads.remove(ins);
		byte[] got = cur.data.toByteArray();
		byte[] md5 = md5(got);
		if (ins != 0x17 && !Arrays.equals(md5, d)) {
			throw new K21Device.Fail("99");
		}
		if (ins == 0x09) {
			firmware = got;
			installed++;
		} else if (ins == 0x0D) {
			files.put(name, got);
		} else if (Arrays.equals(md5, d)) {
			gmWaiting = got;
		}
		byte[] r = Arrays.copyOf(new byte[]{3, '0', '0'}, 19);
		System.arraycopy(md5, 0, r, 3, 16);
		return r;
	}

	static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SimpleDateFormat clock() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		f.setLenient(false);
		return f;
	}

	private static long parseTime(String s) throws K21Device.Fail {
		K21Device.need(s.matches("[0-9]{14}"));
		try {
			return clock().parse(s).getTime();
		} catch (ParseException e) {
			throw new K21Device.Fail("01");
		}
	}
}
