/*
 * Stand-in for the terminal-management (MTMS) server and its download mirror, which can't be had:
 * one TCP server on 127.0.0.1 (a free port, or the one given) that answers with the update
 * records and files it is given, computing their MD5s. Each connection carries one request and
 * one answer, each as 2 bytes of length (most significant first) and a body; an answer's body is
 * 11 header bytes (zeros; the terminal skips them) and then BER-TLV. The request's 9F30 says
 * what is asked:
 * - "03" terminal info: the terminal's versions come in BF47 (records "3|ID|1||VERSION||", each
 *   as 2 bytes of length and its text); the answer is 9F0F "00", 9F19 the mirror (this server,
 *   "127.0.0.1:PORT"), 9F1A "" (no backup mirror), 9F41 the count of offers (4 bytes) and BF48
 *   the offers, each "3|ID|1|0||0|VERSION|MD5|||||SIZE|" (MD5 upper-case hex; the last field,
 *   the incremental flag, empty: a whole package).
 * - "00" heartbeat: 9F0F "00".
 * - "01" download: DF01 the program, DF02 its version, DF03 the offset (number); the answer is
 *   9F0F "00" and DF04 the file's length, followed by the file's bytes from the offset, or 9F0F
 *   "01" when no such version is offered.
 */
package mtmsstub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MtmsServer implements Closeable {

	private final ServerSocket server;
	/** Program to {version, file} offered. */
	private final Map<String, Object[]> offers = new LinkedHashMap<>();
	/** The versions the terminal reported last (program to version). */
	public final Map<String, String> reported = new ConcurrentHashMap<>();

	/**
	 * Starts serving on 127.0.0.1.
	 *
	 * @param port the port, 0 for a free one
	 */
	public MtmsServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "MtmsServer");
		t.setDaemon(true);
		t.start();
	}

	/** @return the port it serves on */
	public int port() {
		return server.getLocalPort();
	}

	/** Offers (or replaces the offer of) a program: its version and package. */
	public synchronized void offer(String programid, String version, byte[] file) {
		offers.put(programid, new Object[]{version, file});
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				answer(decode(body), new DataOutputStream(s.getOutputStream()));
			} catch (IOException | RuntimeException e) {
				if (!server.isClosed()) {
					System.err.println("MtmsServer: " + e);
				}
			}
		}
	}

	private synchronized void answer(Map<String, byte[]> req, DataOutputStream out) throws IOException {
		String kind = text(req.get("9F30"));
		Map<String, byte[]> ans = new LinkedHashMap<>();
		ans.put("9F0F", bytes("00"));
		byte[] file = null;
		long from = 0;
		if ("03".equals(kind)) {
			reported.clear();
			for (String r : unpack(req.get("BF47"))) {
				String[] f = r.split("\\|", -1);
				reported.put(f[1], f[4]);
			}
			ByteArrayOutputStream records = new ByteArrayOutputStream();
			for (Map.Entry<String, Object[]> o : offers.entrySet()) {
				byte[] pkg = (byte[]) o.getValue()[1];
				byte[] r = bytes("3|" + o.getKey() + "|1|0||0|" + o.getValue()[0] + "|" + md5(pkg)
						+ "|||||" + pkg.length + "|");
				records.write(r.length >> 8);
				records.write(r.length);
				records.write(r);
			}
			ans.put("9F19", bytes("127.0.0.1:" + port()));
			ans.put("9F1A", new byte[0]);
			ans.put("9F41", number(offers.size()));
			ans.put("BF48", records.toByteArray());
		} else if ("01".equals(kind)) {
			Object[] o = offers.get(text(req.get("DF01")));
			if (o == null || !o[0].equals(text(req.get("DF02")))) {
				ans.put("9F0F", bytes("01"));
			} else {
				file = (byte[]) o[1];
				from = Math.min(new BigInteger(1, req.get("DF03")).longValue(), file.length);
				ans.put("DF04", number(file.length));
			}
		}
		byte[] tlv = encode(ans);
		out.writeShort(11 + tlv.length);
		out.write(new byte[11]);
		out.write(tlv);
		if (file != null) {
			out.write(file, (int) from, file.length - (int) from);
		}
		out.flush();
	}

	private static Map<String, byte[]> decode(byte[] b) {
		Map<String, byte[]> m = new HashMap<>();
		int i = 0;
		while (i < b.length) {
			StringBuilder tag = new StringBuilder(String.format("%02X", b[i]));
			if ((b[i++] & 0x1F) == 0x1F) {
				do {
					tag.append(String.format("%02X", b[i]));
				} while ((b[i++] & 0x80) != 0);
			}
			int len = b[i++] & 0xFF;
			if (len > 0x80) {
				int n = len - 0x80;
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (b[i++] & 0xFF);
				}
			}
			byte[] v = new byte[len];
			System.arraycopy(b, i, v, 0, len);
			m.put(tag.toString(), v);
			i += len;
		}
		return m;
	}

	private static byte[] encode(Map<String, byte[]> m) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : m.entrySet()) {
			for (int j = 0; j < e.getKey().length(); j += 2) {
				o.write(Integer.parseInt(e.getKey().substring(j, j + 2), 16));
			}
			int n = e.getValue().length;
			if (n >= 0x100) {
				o.write(0x82);
				o.write(n >> 8);
			} else if (n >= 0x80) {
				o.write(0x81);
			}
			o.write(n);
			o.writeBytes(e.getValue());
		}
		return o.toByteArray();
	}

	private static List<String> unpack(byte[] b) {
		List<String> l = new ArrayList<>();
		for (int i = 0; b != null && i + 2 <= b.length;) {
			int n = ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
			l.add(new String(b, i + 2, n, StandardCharsets.UTF_8));
			i += 2 + n;
		}
		return l;
	}

	private static byte[] number(long n) {
		return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02X", x));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
