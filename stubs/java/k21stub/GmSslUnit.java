/*
 * Stand-in for the K21's GM-SSL client (CLA 2B), part of the K21 device stand-in. The K21 reaches
 * the server only through the host: it sends events (frames it sends unasked, CLA 2B, INS the
 * event) asking the host to pass bytes on or to read them, and the host answers a read with
 * 2B 0A. TLCP, which the real K21 speaks, has no served library: the stand-in speaks the plain
 * record protocol of GmSslPeer (random exchange, SM4 records) instead.
 * LL = 2-byte BCD length, then the data.
 *
 * 2B 01 item (1 CA certificates, 2 certificate, 3 private key, 4 password) · LL data -> 00 (not
 *       kept: the plain protocol does not use them).
 * 2B 02 handshake -> 00, then events 09 LL client hello (for the server), 0A "0005" (read a
 *       record header); after the header 0A with the body's length; after the server hello
 *       03 00 (keys agreed) or 03 01.
 * 2B 04 LL data -> 00, then event 05 LL the record for the server. Response code 01 with no
 *       session.
 * 2B 05 receive -> 00, then 0A "0005", 0A the body's length, then 07 LL the data opened (empty if
 *       the record does not open). Response code 01 with no session.
 * 2B 0A LL the bytes read from the server (sent without a reply): the next event follows.
 * 2B 08 ends the session -> 00.
 * The events 0A carry the count as 4 ASCII digits. The host's acks (frames without CLA INS) need
 * no answer.
 */
package k21stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class GmSslUnit implements K21Device.Unit {

	private final K21Device dev;
	private final SecureRandom rnd = new SecureRandom();
	private byte[] clientRandom = null;
	private byte[] key = null;
	/** What the bytes read next are for: a handshake or a received record. */
	private boolean handshaking = false;
	private final ByteArrayOutputStream record = new ByteArrayOutputStream();

	GmSslUnit(K21Device dev) {
		this.dev = dev;
	}

	@Override
	public synchronized byte[] handle(int ins, byte[] p) throws K21Device.Fail {
		GmUnit.Fields in = new GmUnit.Fields(p);
		try {
			switch (ins) {
				case 0x01:
					int item = in.u8();
					if (item < 1 || item > 4) {
						return new byte[]{0x01};
					}
					in.ll();
					return new byte[]{0x00};
				case 0x02:
					clientRandom = new byte[32];
					rnd.nextBytes(clientRandom);
					key = null;
					reply(ins);
					dev.send(0x2B, 0x09, "00", PinPadUnit.ll(GmSslPeer.record(GmSslPeer.HANDSHAKE,
							PinPadUnit.cat(new byte[]{0x01}, clientRandom))));
					read(true);
					return null;
				case 0x04:
					byte[] data = in.ll();
					session();
					reply(ins);
					dev.send(0x2B, 0x05, "00", PinPadUnit.ll(GmSslPeer.record(GmSslPeer.DATA, GmSslPeer.seal(key, data))));
					return null;
				case 0x05:
					session();
					reply(ins);
					read(false);
					return null;
				case 0x0A:
					took(in.ll());
					return null;
				case 0x08:
					key = null;
					return new byte[]{0x00};
				default:
					throw new K21Device.Fail("01");
			}
		} catch (IllegalArgumentException e) {
			throw new K21Device.Fail("01");
		}
	}

	private void session() throws K21Device.Fail {
		if (key == null) {
			throw new K21Device.Fail("01");
		}
	}

	/** Replies 00 before the events that follow it. */
	private void reply(int ins) {
		dev.send(0x2B, ins, "00", new byte[]{0x00});
	}

	/** Asks the host for a record's header. */
	private void read(boolean handshake) {
		handshaking = handshake;
		record.reset();
		ask(5);
	}

	private void ask(int count) {
		dev.send(0x2B, 0x0A, "00", String.format("%04d", count).getBytes(StandardCharsets.US_ASCII));
	}

	/** Bytes the host read from the server. */
	private void took(byte[] bytes) {
		record.write(bytes, 0, bytes.length);
		byte[] r = record.toByteArray();
		if (r.length < 5) {
			ask(5 - r.length);
			return;
		}
		int len = PinPadUnit.word(r, 3);
		if (r.length < 5 + len) {
			ask(5 + len - r.length);
			return;
		}
		byte[] body = Arrays.copyOfRange(r, 5, 5 + len);
		if (handshaking) {
			boolean ok = r[0] == GmSslPeer.HANDSHAKE && len == 33 && body[0] == 0x02;
			key = ok ? GmSslPeer.key(clientRandom, Arrays.copyOfRange(body, 1, 33)) : null;
			dev.send(0x2B, 0x03, "00", new byte[]{(byte) (ok ? 0x00 : 0x01)});
			return;
		}
		byte[] data;
		try {
			data = r[0] == GmSslPeer.DATA ? GmSslPeer.open(key, body) : new byte[0];
		} catch (RuntimeException e) {
			data = new byte[0];
		}
		dev.send(0x2B, 0x07, "00", PinPadUnit.ll(data));
	}
}
