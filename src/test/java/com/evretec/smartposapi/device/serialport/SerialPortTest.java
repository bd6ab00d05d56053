/*
 * Runs SerialPortUtil and SerialPortManager over a real pseudo-terminal pair made by the socat
 * command, so socat must be installed. makePair starts socat with two raw, non-echoing ptys linked
 * at target/pty-a and target/pty-b, waits for both links and opens b for the test. The code under
 * test connects to a. removePair disconnects both singletons before stopping socat, so each test
 * finds the ports free.
 */
package com.evretec.smartposapi.device.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SerialPortUtil and SerialPortManager on one end of a pty pair that socat makes; the test holds
 * the other end.
 */
public class SerialPortTest {

	private final File a = new File("target/pty-a");
	private final File b = new File("target/pty-b");
	private Process socat;
	private FileInputStream bIn;
	private FileOutputStream bOut;

	@Before
	public void makePair() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a.getPath(),
				"pty,raw,echo=0,link=" + b.getPath()).inheritIO().start();
		// Polls every 10 ms, at most 500 times (about 5 s); if the links never appear, opening b
		// below fails.
		for (int i = 0; i < 500 && !(a.exists() && b.exists()); i++) {
			Thread.sleep(10);
		}
		bIn = new FileInputStream(b);
		bOut = new FileOutputStream(b);
	}

	@After
	public void removePair() throws Exception {
		SerialPortUtil.getIntance().disConnect();
		SerialPortManager.getIntance().disConnect();
		bIn.close();
		bOut.close();
		socat.destroy();
		socat.waitFor();
		a.delete();
		b.delete();
	}

	private byte[] readB(int n) throws IOException {
		byte[] got = new byte[n];
		for (int off = 0; off < n;) {
			// read may return fewer bytes than asked for, so the loop continues until all n bytes
			// have arrived.
			off += bIn.read(got, off, n - off);
		}
		return got;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void utilCarriesBytesBothWaysAndClears() throws Exception {
		SerialPortUtil port = SerialPortUtil.getIntance();
		assertTrue(port.connect(a.getPath(), 115200));
		assertFalse("a second connect is refused", port.connect(a.getPath(), 115200));

		port.send(ascii("hello"));
		assertArrayEquals(ascii("hello"), readB(5));

		bOut.write(ascii("world!"));
		byte[] buf = new byte[5];
		// recv(buf, 5, 0) fills exactly five bytes and returns 0; the sixth byte '!' stays
		// pending, which isBufferEmpty then reports.
		assertEquals(0, port.recv(buf, 5, 0));
		assertArrayEquals(ascii("world"), buf);
		// The pause lets the pending byte reach the port before the buffer is checked.
		Thread.sleep(100);
		assertFalse(port.isBufferEmpty(true));
		port.clrBuffer();
		assertTrue(port.isBufferEmpty(true));
		// After clrBuffer nothing is pending, so a one-byte recv with a 100 ms timeout returns 2.
		assertEquals("timeout", 2, port.recv(buf, 1, 100));
		assertTrue(port.disConnect());

		// a failed write (the other end gone) or read (no port open) leaves the port free
		assertTrue(port.connect(a.getPath(), 115200));
		// Stopping socat closes the far end, so the next send throws IOException, and disConnect
		// still succeeds afterwards.
		socat.destroy();
		socat.waitFor();
		assertThrows(IOException.class, () -> port.send(ascii("lost")));
		assertTrue(port.disConnect());
		assertThrows(IOException.class, () -> port.recv(buf, 1));
		assertTrue(port.disConnect());
	}

	@Test
	public void managerReadsUntilIdle() throws Exception {
		SerialPortManager port = SerialPortManager.getIntance();
		assertTrue(port.connect(a.getPath(), 14400));
		bOut.write(ascii("abc"));
		byte[] buf = new byte[16];
		// The manager's recv returns the number of bytes read (3 for "abc") rather than a status
		// code as SerialPortUtil.recv does.
		assertEquals(3, port.recv(buf, 2000, 50));
		assertEquals("abc", new String(buf, 0, 3, StandardCharsets.US_ASCII));
		port.send(ascii("ok"));
		assertArrayEquals(ascii("ok"), readB(2));

		port.reset();
		assertTrue("reset frees the port for a new connect", port.connect(a.getPath(), 9600));
	}

	@Test
	public void connectingAMissingPathFails() throws Exception {
		try {
			// A path that does not exist makes connect throw IOException instead of returning
			// false.
			SerialPortUtil.getIntance().connect("target/no-such-tty", 9600);
			fail();
		} catch (IOException expected) {
		}
		assertTrue("the failed connect leaves the port free",
				SerialPortUtil.getIntance().connect(a.getPath(), 9600));
	}
}
