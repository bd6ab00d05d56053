/*
 * Stand-in for the server end of a GM-SSL (TLCP) session, written for this project: a TCP server
 * on the loopback address (127.0.0.1, a free port) that speaks the plain record protocol the K21
 * stand-in's GM-SSL unit (GmSslUnit) speaks in place of TLCP, which no served library has.
 *
 * Records: type (16 handshake, 17 application data) · 01 01 · length (2, most significant first)
 * · body. The K21 opens with a handshake record 01 · client random (32); the peer answers
 * 02 · server random (32). Both then take the SM4 key as the first 16 bytes of
 * SM3(client random ‖ server random). An application record's body is a random IV (16) and the
 * data, SM4 CBC with PKCS#7 padding. The peer answers each message it opens with the answer
 * function's reply to it.
 */
package k21stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public class GmSslPeer implements AutoCloseable {

	static final int HANDSHAKE = 0x16, DATA = 0x17;
	private static final SecureRandom RND = new SecureRandom();

	private final ServerSocket server;
	private final UnaryOperator<byte[]> answer;
	/** The messages the peer opened, in order. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Starts serving on 127.0.0.1.
	 *
	 * @param answer the reply to each message
	 */
	public GmSslPeer(UnaryOperator<byte[]> answer) throws IOException {
		this.answer = answer;
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "gmssl-peer");
		t.setDaemon(true);
		t.start();
	}

	/** @return the port it listens on */
	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				byte[] key = null;
				while (true) {
					int type = in.read();
					if (type < 0) {
						break;
					}
					byte[] head = new byte[4];
					in.readFully(head);
					byte[] body = new byte[PinPadUnit.word(head, 2)];
					in.readFully(body);
					if (type == HANDSHAKE && body.length == 33 && body[0] == 0x01) {
						byte[] hello = new byte[33];
						RND.nextBytes(hello);
						hello[0] = 0x02;
						key = key(Arrays.copyOfRange(body, 1, 33), Arrays.copyOfRange(hello, 1, 33));
						out.write(record(HANDSHAKE, hello));
					} else if (type == DATA && key != null) {
						byte[] message = open(key, body);
						received.add(message);
						out.write(record(DATA, seal(key, answer.apply(message))));
					} else {
						break;
					}
					out.flush();
				}
			} catch (IOException | RuntimeException e) {
				// the session or the server ended
			}
		}
	}

	/** @return the session key of the two randoms */
	static byte[] key(byte[] clientRandom, byte[] serverRandom) {
		return Arrays.copyOf(GmUnit.sm3(PinPadUnit.cat(clientRandom, serverRandom)), 16);
	}

	static byte[] record(int type, byte[] body) {
		return PinPadUnit.cat(new byte[]{(byte) type, 1, 1, (byte) (body.length >> 8), (byte) body.length}, body);
	}

	/** @return a random IV and the data, SM4 CBC with PKCS#7 padding */
	static byte[] seal(byte[] key, byte[] data) {
		byte[] iv = new byte[16];
		RND.nextBytes(iv);
		int pad = 16 - data.length % 16;
		byte[] padded = Arrays.copyOf(data, data.length + pad);
		Arrays.fill(padded, data.length, padded.length, (byte) pad);
		return PinPadUnit.cat(iv, PinPadUnit.cbc(PinPadUnit.SM4, key, iv, padded, true));
	}

	/** @return the data of a sealed body */
	static byte[] open(byte[] key, byte[] body) {
		byte[] plain = PinPadUnit.cbc(PinPadUnit.SM4, key, Arrays.copyOf(body, 16), Arrays.copyOfRange(body, 16, body.length), false);
		int pad = plain[plain.length - 1] & 0xFF;
		if (pad < 1 || pad > 16) {
			throw new IllegalArgumentException("bad padding");
		}
		return Arrays.copyOf(plain, plain.length - pad);
	}
}
