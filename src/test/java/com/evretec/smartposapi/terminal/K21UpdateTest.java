/*
 * Runs the K21 download paths from TerminalManager and TerminalCommand against the simulated
 * device, then checks what its unit 0x1D stored in firmware, files or gmApplied. Result gathers
 * the callbacks of each asynchronous download, and its latch lets the test wait for the end. start
 * resets the simulation and clears corrupt before every test. stop repeats that and also powers
 * the K21 back on, so a test that switched it off leaves nothing behind for the next one.
 */
package com.evretec.smartposapi.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evretec.command.status.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import k21stub.K21Device;
import k21stub.K21Sim;
import k21stub.SystemUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * K21 downloads (application, named file, GM firmware), the one-step re-flash through the loader,
 * and the K21's power and safety GPIO, against the K21 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class K21UpdateTest {

	private final TerminalManager tm = TerminalManager.getInstance();
	/**
	 * Tests set this unit's corrupt flag to make downloads fail, and read back what it stored.
	 */
	private final SystemUnit k21 = (SystemUnit) K21Device.get().unit(0x1D);

	/** Collects what a download reports, and waits for its end. */
	public static class Result implements OnUpdateCallback {
		final List<Integer> progress = new ArrayList<>();
		/**
		 * A count of one means whichever of onError or onEndUpdate arrives first releases await;
		 * on the error path success stays null.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * A Boolean, not a boolean, so null tells "never ended" apart from an onEndUpdate(false).
		 */
		public Boolean success = null;
		String error = null;

		@Override
		public void onProgress(int percentage) {
			progress.add(percentage);
		}

		@Override
		public void onError(String code, String desc) {
			error = code;
			done.countDown();
		}

		@Override
		public void onEndUpdate(boolean ok) {
			success = ok;
			done.countDown();
		}

		public Result await() throws InterruptedException {
			// A download that never reports an end fails the test here after 20 seconds instead of
			// hanging it.
			assertTrue("the download ends", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	/**
	 * Seeding Random with the size makes the bytes depend only on size, so two calls with 5000
	 * give identical arrays; head then overwrites the first bytes, and "" leaves them all random.
	 */
	static byte[] file(String head, int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		byte[] h = head.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(h, 0, b, 0, h.length);
		return b;
	}

	@Before
	public void start() throws Exception {
		K21Sim.reset();
		k21.corrupt = 0;
		tm.getDeviceInfo(); // the link is up, as after any earlier call (downloads don't connect)
	}

	@After
	public void stop() {
		k21.corrupt = 0;
		new K21GpioController().K21PowerOn();
		K21Sim.reset();
	}

	@Test
	public void updateAppSendsBlocksAndTheK21ChecksTheMd5() throws Exception {
		byte[] fw = file("", 5000);
		int installed = tm.updateSystem();
		Result r = new Result();
		tm.updateApp(new ByteArrayInputStream(fw), r);
		r.await();
		assertEquals(Boolean.TRUE, r.success);
		// For 5000 bytes the test expects exactly three progress reports, 40, 80 and 100, in that
		// order.
		assertEquals(List.of(40, 80, 100), r.progress);
		assertArrayEquals(fw, k21.firmware);
		// The counter from updateSystem grows by one for each download that ends in success.
		assertEquals(installed + 1, tm.updateSystem());

		// With corrupt set, the unit's MD5 check fails, the download ends through onError with
		// "99", and the firmware installed before is kept.
		k21.corrupt = 1;
		r = new Result();
		tm.updateApp(new ByteArrayInputStream(file("", 5000)), r);
		r.await();
		assertEquals("99", r.error);
		assertArrayEquals(fw, k21.firmware);

		// a second download asked for before the first began is refused
		CountDownLatch hold = new CountDownLatch(1);
		// read blocks until hold is released, so the first download stays in progress while the
		// second is asked for.
		InputStream held = new FilterInputStream(new ByteArrayInputStream(fw)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				try {
					hold.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.read(b, off, len);
			}
		};
		r = new Result();
		Result second = new Result();
		tm.updateApp(held, r);
		tm.updateApp(new ByteArrayInputStream(file("", 3000)), second);
		// The second download must give no end callback within a second, and the count below
		// rising only to installed + 2 shows that it never installed.
		assertFalse(second.done.await(1, TimeUnit.SECONDS));
		hold.countDown();
		assertEquals(Boolean.TRUE, r.await().success);
		assertEquals(installed + 2, tm.updateSystem());

		// more than a megabyte; a stream that fails while it is read is not sent
		byte[] big = file("", 1100 * 1024);
		// 1100 KiB, more than a megabyte, arrives whole.
		tm.updateApp(new ByteArrayInputStream(big), r = new Result());
		assertEquals(Boolean.TRUE, r.await().success);
		assertArrayEquals(big, k21.firmware);
		tm.updateApp(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("the file went away");
			}
		}, r = new Result());
		// A read failure ends through onError with the IO error code, and the large firmware from
		// the previous download remains.
		assertEquals(SDKException.COMMUNICATE_ERROR_IO_ERROR[0], r.await().error);
		assertArrayEquals(big, k21.firmware);
	}

	@Test
	public void downloadFileKeepsTheNamedFile() throws Exception {
		byte[] font = file("", 4321);
		Result r = new Result();
		tm.downloadFile("font.bin", new ByteArrayInputStream(font), r);
		r.await();
		assertEquals(Boolean.TRUE, r.success);
		assertArrayEquals(font, k21.files.get("font.bin"));
	}

	@Test
	public void gmFirmwareShorterThanABlockIsCheckedThenApplied() throws Exception {
		TerminalCommand tc = TerminalCommand.getInstance();
		// 1500 bytes, which the test name says is shorter than one block.
		byte[] gm = file("", 1500);
		Result r = new Result();
		tc.updateFirmware(new ByteArrayInputStream(gm), r);
		r.await();
		assertEquals(Boolean.TRUE, r.success);
		assertEquals(0, tc.getKeyStatus());
		assertEquals(0, tc.getTamperStatus());
		assertArrayEquals(gm, k21.gmApplied);
		assertEquals(1, tc.getKeyStatus());

		// With corrupt set, the GM failure comes through onEndUpdate(false) rather than onError,
		// and the key status stays at 1.
		k21.corrupt = 1;
		r = new Result();
		tc.updateFirmware(new ByteArrayInputStream(file("", 4500)), r);
		r.await();
		assertEquals(Boolean.FALSE, r.success);
		assertEquals(1, tc.getKeyStatus());
	}

	@Test
	public void oneStepUpdateRetriesThroughTheLoaderAndReturnsToTheApplication() throws Exception {
		// oneStepUpdateK21 is synchronous and returns its result directly. Even with corrupt set
		// it must succeed, leave the loader off, clear isOnUpdateK21 and report the application
		// firmware version again.
		byte[] fw = file("Boot.", 4200);
		k21.corrupt = 1;
		assertTrue(tm.oneStepUpdateK21(new ByteArrayInputStream(fw)));
		assertArrayEquals(fw, k21.firmware);
		assertFalse(tm.isOnUpdateK21());
		assertFalse(K21Device.get().loader().on);
		assertEquals("FW.K21.V1.0.0", tm.getDeviceInfo().getFirmwareVersion());
	}

	@Test
	public void gpioSwitchesTheK21AndKeepsTheSafetyLine() throws Exception {
		K21GpioController gpio = new K21GpioController();
		// After power off, ping fails. Power on restores the link, which getDeviceInfo then
		// proves.
		assertEquals(0, gpio.K21PowerOff());
		assertFalse(TerminalCommand.getInstance().ping());
		assertEquals(0, gpio.K21PowerOn());
		assertEquals("K21SIM000001", tm.getDeviceInfo().getTermSN());

		// The direction reads back 1 after setting it to out and 0 after setting it to in; the
		// safety value written while it is out reads back as written.
		assertEquals(0, gpio.setGpioDirectionOut());
		assertEquals(1, gpio.getGpioDirection());
		assertEquals(0, gpio.safetyUpdateSystem(1));
		assertEquals(1, gpio.getSafeValue());
		assertEquals(0, gpio.setGpioDirectionIn());
		assertEquals(0, gpio.getGpioDirection());
	}
}
