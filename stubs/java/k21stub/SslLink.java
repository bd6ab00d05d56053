/*
 * Stand-in for the K21's "SSL" serial link (the SDK's SSLSerialPort and SSLCommand), part of the
 * K21 device stand-in. It shares the K21's device path with the main link but frames otherwise:
 * 02 | LEN (2 bytes, most significant first) | payload | LRC (XOR of the payload) | 03, where a
 * request's payload is a 2-byte head and data, and a data frame has no head. K21Device hands
 * each such frame here (a frame of the main link's format never comes here) and the ACK byte 06
 * written outside a frame, which is answered with 06.
 *
 * Requests (head A1 xx) are answered with the same head, a status (00 OK, 01 parameter error,
 * FF unknown command) and data:
 * A1 01 sign-in, A1 02 consume [amount], A1 03 PIN test [PIN], A1 04 password request [type]:
 *       -> 00, then the K21's main mode: it sends B1 01 [the request's head and data] for the
 *       server; when the host answers B1 01 [00] it sends B1 02 [00 02] (read the answer's
 *       length, 2 bytes), then B1 02 [that length]; the host answers each with a data frame; then
 *       B1 03 [the answer's first byte as status][the rest] ends the transaction. A host answer
 *       B1 01 [01] (not passed on) ends it with B1 03 [01].
 * A1 05 [n] / A1 06 [n, 2 bytes] random -> 00 [n random bytes].
 * A1 07 self-test [data] -> 00 [SM3 of the data]. A1 08 echo [data] -> 00 [data].
 * A1 09 attack status -> 00 [the tamper state TerminalUnit latches from the key terminal.tamper];
 * A1 0A clears it -> 00 [00]. A1 0B leave the main-mode program -> 00.
 */
package k21stub;

import java.security.SecureRandom;
import java.util.Arrays;

final class SslLink {

	private static final int IDLE = 0, SENT = 1, LENGTH = 2, BODY = 3;

	private final K21Device dev;
	private final SecureRandom rnd = new SecureRandom();
	private int state = IDLE;

	SslLink(K21Device dev) {
		this.dev = dev;
	}

	/** A byte written outside a frame: ACK is answered. */
	void outside(byte b) {
		if (b == 0x06) {
			dev.sendRaw(new byte[]{0x06});
		}
	}

	/**
	 * Takes the SSL link's frame at buf[pos] when there is a whole one.
	 *
	 * @return its length, or 0 when buf[pos] starts no such frame (or one of the main link)
	 */
	int take(byte[] buf, int pos) {
		int len = PinPadUnit.word(buf, pos + 1);
		int end = pos + 3 + len + 2;
		if (end > buf.length || buf[end - 1] != 0x03 || buf[end - 2] != K21Device.lrc(buf, pos + 3, end - 2) || mainFrame(buf, pos)) {
			return 0;
		}
		payload(Arrays.copyOfRange(buf, pos + 3, end - 2));
		return end - pos;
	}

	/** @return whether buf[pos] starts a whole frame of the main link */
	private static boolean mainFrame(byte[] buf, int pos) {
		int len = K21Device.bcd(buf[pos + 1]) * 100 + K21Device.bcd(buf[pos + 2]), end = pos + 3 + len + 2;
		return len >= 0 && end <= buf.length && buf[end - 2] == 0x03 && buf[end - 1] == K21Device.lrc(buf, pos + 1, end - 1);
	}

	private void payload(byte[] p) {
		if (state == LENGTH || state == BODY) {
			serverData(p);
			return;
		}
		if (p.length < 2) {
			return;
		}
		int cls = p[0] & 0xFF, ins = p[1] & 0xFF;
		byte[] data = Arrays.copyOfRange(p, 2, p.length);
		if (cls == 0xB1 && ins == 0x01 && state == SENT) {
			if (data.length > 0 && data[0] == 0) {
				state = LENGTH;
				event(0x02, new byte[]{0, 2});
			} else {
				end(new byte[]{0x01});
			}
			return;
		}
		if (cls != 0xA1) {
			reply(p[0], p[1], 0xFF, new byte[0]);
			return;
		}
		try {
			switch (ins) {
				case 0x01: case 0x02: case 0x03: case 0x04:
					reply(p[0], p[1], 0, new byte[0]);
					state = SENT;
					event(0x01, p);
					return;
				case 0x05: reply(p[0], p[1], 0, PinPadUnit.random(rnd, data[0] & 0xFF)); return;
				case 0x06: reply(p[0], p[1], 0, PinPadUnit.random(rnd, PinPadUnit.word(data, 0))); return;
				case 0x07: reply(p[0], p[1], 0, GmUnit.sm3(data)); return;
				case 0x08: reply(p[0], p[1], 0, data); return;
				case 0x09: reply(p[0], p[1], 0, new byte[]{(byte) ((TerminalUnit) dev.unit(0xF1)).tamper()}); return;
				case 0x0A: ((TerminalUnit) dev.unit(0xF1)).tamper = 0; reply(p[0], p[1], 0, new byte[]{0}); return;
				case 0x0B: state = IDLE; reply(p[0], p[1], 0, new byte[0]); return;
				default: reply(p[0], p[1], 0xFF, new byte[0]);
			}
		} catch (RuntimeException e) { // malformed data
			reply(p[0], p[1], 0x01, new byte[0]);
		}
	}

	private void serverData(byte[] data) {
		if (state == LENGTH && data.length == 2) {
			if (data[0] == 0 && data[1] == 0) {
				end(new byte[]{0x01});
				return;
			}
			state = BODY;
			event(0x02, data);
		} else if (state == BODY && data.length > 0) {
			end(data);
		} else {
			end(new byte[]{0x01});
		}
	}

	/** Ends the transaction with its result: status and data. */
	private void end(byte[] result) {
		state = IDLE;
		event(0x03, result);
	}

	private void event(int ins, byte[] data) {
		dev.sendRaw(frame(PinPadUnit.cat(new byte[]{(byte) 0xB1, (byte) ins}, data)));
	}

	private void reply(byte cls, byte ins, int status, byte[] data) {
		dev.sendRaw(frame(PinPadUnit.cat(new byte[]{cls, ins, (byte) status}, data)));
	}

	private static byte[] frame(byte[] payload) {
		byte[] f = new byte[payload.length + 5];
		f[0] = 0x02;
		f[1] = (byte) (payload.length >> 8);
		f[2] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		f[f.length - 2] = K21Device.lrc(payload, 0, payload.length);
		f[f.length - 1] = 0x03;
		return f;
	}
}
