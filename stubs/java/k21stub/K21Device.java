/*
 * Stand-in for the K21 secure processor, written for this project: an in-process device that
 * takes the bytes the host writes to the K21's serial port, decodes each frame with its own codec,
 * answers it through the unit that serves the command's CLA, and queues the reply frame (and any
 * frame it sends unasked, such as an event) for the host to read.
 *
 * Frame: 02 | LEN (2 bytes BCD, count of BODY) | BODY | 03 | LRC (XOR of LEN through 03).
 * Request BODY: SEQ CLA INS params. Reply BODY: SEQ CLA INS RC1 RC2 params ("00" = OK).
 * Frames of the "SSL" serial link, another format on the same path, go to SslLink.
 *
 * What a person would do to the terminal comes from the properties file named by the system
 * property "k21.props" (default stubs/k21.properties), read afresh at each use.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class K21Device {

	/** A group of commands that share a CLA. */
	public interface Unit {
		/**
		 * @return the reply's params, or null to send no reply
		 * @throws Fail to reply with an error response code and no params
		 */
		byte[] handle(int ins, byte[] params) throws Fail;
	}

	/** An error reply: two ASCII characters of response code. */
	public static class Fail extends Exception {
		final String rc;

		public Fail(String rc) {
			super(rc);
			this.rc = rc;
		}
	}

	/** @throws Fail with response code "01" (parameter error) unless ok */
	static void need(boolean ok) throws Fail {
		if (!ok) {
			throw new Fail("01");
		}
	}

	/** The K21's device paths. */
	public static boolean isK21Path(String path) {
		return "/dev/ttyHSL1".equals(path) || "/dev/ttyS1".equals(path);
	}

	private static final K21Device DEVICE = new K21Device();

	public static K21Device get() {
		return DEVICE;
	}

	private final Map<Integer, Unit> units = new HashMap<>();
	private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
	private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
	private byte[] outArr = null;
	private int outPos = 0;
	private int lastSeq = 0;
	/** The SSL serial link's frames (another format on the same path). */
	private final SslLink ssl = new SslLink(this);
	private final Loader loader = new Loader();

	private K21Device() {
		units.put(0x1E, new PrinterUnit(this));
		units.put(0xD1, new CardUnit(this));
		units.put(0xF1, new TerminalUnit(this));
		units.put(0xE1, new IccUnit(this));
		units.put(0x2E, new NfcUnit(this));
		units.put(0x5F, new MifarePlusUnit(this));
		units.put(0x3F, new LogicalCardUnit(this));
		units.put(0x1A, new PinPadUnit(this));
		units.put(0xFF, new ParamUnit(this));
		units.put(0x1D, new SystemUnit(this));
		units.put(0xFE, new FeatureUnit(this));
		units.put(0xFC, new LockUnit(this));
		units.put(0x2F, new LockUnit.Transmit());
		units.put(0x2D, new SerialNumberUnit());
		units.put(0x1F, new TerminalUnit.StringData());
		units.put(0x2A, new GmUnit(this));
		units.put(0x2B, new GmSslUnit(this));
		units.put(0x2C, new SafetyCertUnit());
		units.put(0x1C, new EmvUnit(this));
	}

	/** @return the K21's power and boot state (application or loader) */
	public Loader loader() {
		return loader;
	}

	/** @return the unit that serves a CLA, e.g. for a test that looks at its state */
	public Unit unit(int cla) {
		return units.get(cla);
	}

	// ---- settings ----

	/** @return the value of a key in the properties file, or def */
	public String prop(String key, String def) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("k21.props", "stubs/k21.properties"))) {
			p.load(in);
		} catch (IOException e) {
			return def;
		}
		return p.getProperty(key, def).trim();
	}

	// ---- byte pipe ----

	/** Host to device: the bytes the host writes. Complete frames are answered at once. */
	public synchronized void write(byte[] b, int off, int len) {
		if (!loader.hear(b, off, len)) {
			return; // no power: what the host writes is lost
		}
		inbox.write(b, off, len);
		byte[] buf = inbox.toByteArray();
		int pos = 0;
		while (true) {
			while (pos < buf.length && buf[pos] != 0x02) {
				ssl.outside(buf[pos]);
				pos++; // bytes outside a frame (e.g. a raw "SUDO") are dropped
			}
			if (buf.length - pos < 3) {
				break;
			}
			int sslFrame = ssl.take(buf, pos);
			if (sslFrame > 0) {
				pos += sslFrame;
				continue;
			}
			int bodyLen = bcd(buf[pos + 1]) * 100 + bcd(buf[pos + 2]);
			int end = pos + 3 + bodyLen + 2;
			if (bodyLen < 0 || buf.length < end) {
				if (bodyLen < 0) {
					pos++;
					continue;
				}
				break;
			}
			if (buf[end - 2] == 0x03 && lrc(buf, pos + 1, end - 1) == buf[end - 1] && bodyLen >= 3) {
				byte[] body = new byte[bodyLen];
				System.arraycopy(buf, pos + 3, body, 0, bodyLen);
				request(body);
			}
			pos = end;
		}
		inbox.reset();
		inbox.write(buf, pos, buf.length - pos);
	}

	private void request(byte[] body) {
		lastSeq = body[0] & 0xFF;
		int cla = body[1] & 0xFF, ins = body[2] & 0xFF;
		byte[] params = new byte[body.length - 3];
		System.arraycopy(body, 3, params, 0, params.length);
		Unit u = loader.unit(cla, units);
		try {
			if (u == null) {
				throw new Fail("99");
			}
			byte[] reply = u.handle(ins, params);
			if (reply != null) {
				send(cla, ins, "00", reply);
			}
		} catch (Fail f) {
			send(cla, ins, f.rc, new byte[0]);
		}
	}

	/** Device to host: queues a frame, as a reply or unasked (an event). */
	public synchronized void send(int cla, int ins, String rc, byte[] params) {
		byte[] body = new byte[5 + params.length];
		body[0] = (byte) lastSeq;
		body[1] = (byte) cla;
		body[2] = (byte) ins;
		body[3] = (byte) rc.charAt(0);
		body[4] = (byte) rc.charAt(1);
		System.arraycopy(params, 0, body, 5, params.length);
		sendRaw(frame(body));
	}

	/** @return the frame that carries body: 02, LEN (2 bytes BCD), body, 03, LRC */
	public static byte[] frame(byte[] body) {
		byte[] f = PinPadUnit.cat(new byte[]{0x02}, PinPadUnit.ll(body), new byte[]{0x03, 0x00});
		f[f.length - 1] = lrc(f, 1, f.length - 1);
		return f;
	}

	/** @return the XOR of b[from] up to, not including, b[to] */
	static byte lrc(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++) {
			x ^= b[i];
		}
		return x;
	}

	/** Device to host: queues bytes as they are (the SSL link's frames and ACK). */
	public synchronized void sendRaw(byte[] b) {
		outbox.write(b, 0, b.length);
		outArr = null;
	}

	/** @return a BCD byte's value, or a large negative number when a digit is past 9 */
	static int bcd(byte b) {
		int hi = (b >> 4) & 0x0F, lo = b & 0x0F;
		return hi > 9 || lo > 9 ? -100000 : hi * 10 + lo;
	}

	/** @return how many bytes the host may read now */
	public synchronized int available() {
		return outbox.size() - outPos;
	}

	/** @return the next byte for the host, or -1 when none is queued */
	public synchronized int read() {
		if (available() == 0) {
			return -1;
		}
		if (outArr == null) {
			outArr = outbox.toByteArray();
		}
		int b = outArr[outPos++] & 0xFF;
		if (outPos == outArr.length) {
			outbox.reset();
			outArr = null;
			outPos = 0;
		}
		return b;
	}

	/** A fresh connection: what was queued for an earlier one is dropped. */
	public synchronized void connect() {
		inbox.reset();
		outbox.reset();
		outArr = null;
		outPos = 0;
	}

	/** @return the host's end of the link: what it reads from the device */
	public InputStream hostIn() {
		return new InputStream() {
			@Override
			public int read() {
				return K21Device.this.read();
			}

			@Override
			public int available() {
				return K21Device.this.available();
			}
		};
	}

	/** @return the host's end of the link: what it writes to the device */
	public OutputStream hostOut() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				K21Device.this.write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				K21Device.this.write(b, off, len);
			}
		};
	}
}
