/*
 * Drives PIN entry through PedTouchPin, SafetyPed and Ped's PIN-service path, scripting keypresses
 * through K21Sim's "pinpad.keys" property and recording every callback in an Events object. Each
 * case sets the keys, starts an entry and waits in Events.await for the confirm, cancel or error
 * that ends it. It then compares the recorded list, and the PIN block decrypted under PedTest.PK,
 * with the expected ones. start resets K21Sim, registers rom as "SoSDKService", formats the key
 * area and calls PedTest.loadMasterAndPinKey before each test, so no key state carries over.
 * Retries are tested by starting a second entry from inside the ending callback through
 * Events.again.
 */
package com.evretec.smartposapi.ped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evretec.SoSDKManager;
import com.evretec.aidl.pinservice.DeviceServiceEngine;
import com.evretec.aidl.pinservice.PinPad;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import k21stub.K21Sim;
import ru.quaralix.i80printservice.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Touch-screen PIN entry (PedTouchPin, SafetyPed) and online PIN through the PIN service app, with
 * the keys a person presses taken from the K21 stand-in's properties (pinpad.keys).
 */
@RunWith(RobolectricTestRunner.class)
public class PedTouchTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered as the "SoSDKService" system service in start; the tests read getK21UsingTPState
	 * from it after entries end.
	 */
	private final SoSDKManager rom = new SoSDKManager();

	/** Starts an entry with the given listener. */
	interface Entry {
		/**
		 * Lets a test pass the start call as a lambda, so the same call can be repeated from
		 * inside a callback as the retry.
		 */
		void start(Events ev) throws Exception;
	}

	/** Records the events of one entry. */
	class Events implements OperationPedListener {
		/**
		 * Holds "input <length> <char>", "confirm <isNonePin>", "cancel", "error <code>" or "again
		 * <exception>" in arrival order, guarded by this object's monitor.
		 */
		final List<String> list = new ArrayList<>();
		/**
		 * Counted down by onConfirm, onCancel and onError, so whichever of them comes first ends
		 * await.
		 */
		final CountDownLatch end = new CountDownLatch(1);
		/**
		 * Volatile because a callback thread writes it and the test thread reads it after await.
		 */
		volatile byte[] block;
		/** Started from inside onConfirm or onCancel, as a second try is, with the PIN 5678. */
		Entry again;
		/**
		 * Set before the retry starts, so it is ready by the time await on this object returns.
		 */
		volatile Events next;

		@Override
		public synchronized void onInput(int pinLength, int keyCode) {
			// The key code is cast to char, so a masked digit reads "input 1 *" and a backspace
			// "input 4 B".
			list.add("input " + pinLength + " " + (char) keyCode);
		}

		@Override
		public synchronized void onConfirm(byte[] enterInput, boolean isNonePin) {
			block = enterInput;
			list.add("confirm " + isNonePin);
			// Runs before countDown, so the retry has started and next is set when the test thread
			// wakes from await.
			again();
			end.countDown();
		}

		@Override
		public synchronized void onCancel() {
			list.add("cancel");
			again();
			end.countDown();
		}

		/**
		 * Switches the script to "5678E" before the retry, so the second entry reads new keys; a
		 * throw from start is recorded in the list instead of escaping into the callback thread,
		 * where the list comparison then catches it.
		 */
		private void again() {
			if (again != null) {
				K21Sim.set("pinpad.keys", "5678E");
				next = new Events();
				try {
					again.start(next);
				} catch (Exception e) {
					list.add("again " + e);
				}
			}
		}

		@Override
		public synchronized void onError(int errorCode) {
			list.add("error " + errorCode);
			end.countDown();
		}

		List<String> await() throws Exception {
			// Fails with the list so far if no ending callback comes within 10 seconds; the copy
			// is taken under the lock so later callbacks cannot change what is compared.
			assertTrue("no end: " + list, end.await(10, TimeUnit.SECONDS));
			synchronized (this) {
				return new ArrayList<>(list);
			}
		}

		synchronized int size() {
			return list.size();
		}

		void awaitInputs(int n) throws InterruptedException {
			// Polls at most 100 times at 50 ms, about 5 seconds, and returns quietly if n is not
			// reached; the following await then reports the failure.
			for (int i = 0; i < 100 && size() < n; i++) {
				Thread.sleep(50);
			}
		}
	}

	@Before
	public void start() throws Exception {
		K21Sim.reset();
		shadowOf(app).setSystemService("SoSDKService", rom);
		Ped.getInstance().formatKeyArea();
		PedTest.loadMasterAndPinKey();
	}

	@After
	public void stop() {
		K21Sim.reset();
	}

	/**
	 * Builds the expected masked trace, e.g. stars(2, "cancel") gives ["input 1 *", "input 2 *",
	 * "cancel"].
	 */
	private static List<String> stars(int n, String end) {
		List<String> l = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			l.add("input " + i + " *");
		}
		l.add(end);
		return l;
	}

	private static String clearBlock(byte[] block) throws Exception {
		// Decrypts with DESede/ECB under PedTest.PK, giving hex that the tests compare with
		// PedTest.format0 of the clear PIN.
		return StringUtil.byte2HexStr(PedTest.des("DESede/ECB", PedTest.PK, block, false));
	}

	@Test
	public void pedTouchPinEntry() throws Exception {
		PedTouchPin touch = PedTouchPin.getInstance(app);
		byte[] cells = new byte[120];
		// Writes 60 coordinates, two bytes each, into the 120 bytes: i / 4 is the cell, even i an
		// x (cell % 4 * 100) and odd i a y (cell / 4 * 80), with 90 added to the third and fourth
		// values; cell 5 becomes x1 100, y1 80, x2 190, y2 170.
		for (int i = 0; i < 60; i++) { // 15 cells in rows of 4: x1, y1, x2, y2, big-endian
			int cell = i / 4, v = i % 2 == 0 ? cell % 4 * 100 : cell / 4 * 80;
			v += i % 4 >= 2 ? 90 : 0;
			cells[2 * i] = (byte) (v >> 8);
			cells[2 * i + 1] = (byte) v;
		}
		byte[] layout = touch.setPinPadLayout(cells);
		// The returned layout must have 13 entries: positions 3, 7 and 11 hold 11 + 0x30, and the
		// other ten must all differ.
		assertEquals(13, layout.length);
		HashSet<Byte> digits = new HashSet<>();
		for (int i = 0; i < 13; i++) {
			if (i == 3 || i == 7 || i == 11) {
				assertEquals(11 + 0x30, layout[i]);
			} else {
				digits.add(layout[i]);
			}
		}
		assertEquals(10, digits.size());

		K21Sim.set("pinpad.keys", "1234E");
		Events ev = new Events();
		ev.again = e -> touch.startPinInput(1, PedTest.PAN, new byte[]{6, 4}, e);
		// With lengths {6, 4}, "1234E" confirms four masked digits; the retry from onConfirm then
		// reads "5678E".
		touch.startPinInput(1, PedTest.PAN, new byte[]{6, 4}, ev);
		assertEquals(stars(4, "confirm false"), ev.await());
		assertEquals(StringUtil.byte2HexStr(PedTest.format0("1234")), clearBlock(ev.block));
		assertEquals(stars(4, "confirm false"), ev.next.await());
		assertEquals(StringUtil.byte2HexStr(PedTest.format0("5678")), clearBlock(ev.next.block));
		// Once both entries have ended, rom's getK21UsingTPState is false.
		assertFalse(rom.getK21UsingTPState());

		// a length that is not allowed is not taken by Enter; backspace brings it to one that is
		K21Sim.set("pinpad.keys", "12345EBE");
		ev = new Events();
		Bundle plain = new Bundle();
		plain.putBoolean("encrypted", false);
		touch.startPinInput(1, PedTest.PAN, new byte[]{4, 6}, plain, ev);
		// Unencrypted entry echoes the digits: the fifth digit gives length 5, which {4, 6}
		// refuses, so E adds no event, B brings it to 4 and the next E confirms with the plain
		// ASCII "1234".
		assertEquals(Arrays.asList("input 1 1", "input 2 2", "input 3 3", "input 4 4", "input 5 5", "input 4 B", "confirm false"), ev.await());
		assertEquals("1234", new String(ev.block));

		K21Sim.set("pinpad.keys", "12C");
		ev = new Events();
		ev.again = e -> touch.startPinInput(1, PedTest.PAN, new byte[]{4}, e);
		// "12C" ends in cancel after two digits; the retry started from onCancel confirms "5678".
		touch.startPinInput(1, PedTest.PAN, new byte[]{4}, ev);
		assertEquals(stars(2, "cancel"), ev.await());
		assertEquals(stars(4, "confirm false"), ev.next.await());
		assertEquals(StringUtil.byte2HexStr(PedTest.format0("5678")), clearBlock(ev.next.block));

		K21Sim.set("pinpad.keys", "12");
		ev = new Events();
		touch.startPinInput(1, PedTest.PAN, new byte[]{4}, ev);
		ev.awaitInputs(2);
		// Cancelling from the test thread ends the entry that is waiting for keys with a cancel
		// after its two inputs.
		touch.cancelPinInput();
		assertEquals(stars(2, "cancel"), ev.await());

		// a second entry started while the first waits for keys takes its place
		K21Sim.set("pinpad.keys", "12");
		ev = new Events();
		touch.startPinInput(1, PedTest.PAN, new byte[]{4}, ev);
		ev.awaitInputs(2);
		K21Sim.set("pinpad.keys", "5678E");
		Events next = new Events();
		touch.startPinInput(1, PedTest.PAN, new byte[]{4}, next);
		assertEquals(stars(4, "confirm false"), next.await());

		try {
			// Key index 101 makes startPinInput throw KEYIDX_INVALID before ev is used.
			touch.startPinInput(101, PedTest.PAN, new byte[]{4}, ev);
			fail();
		} catch (PINPADException e) {
			assertEquals(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID[0], e.getErrCode());
		}
		// the K21 does not answer the takeover: no entry starts
		K21GpioController gpio = new K21GpioController();
		// With the K21 powered off, startPinInput throws the communication timeout code; finally
		// powers it back on even if an assertion fails.
		gpio.K21PowerOff();
		try {
			touch.startPinInput(1, PedTest.PAN, new byte[]{4}, ev);
			fail();
		} catch (PINPADException e) {
			assertEquals(SDKException.COMMUNICATE_ERROR_TIMEOUT[0], e.getErrCode());
		} finally {
			gpio.K21PowerOn();
		}
	}

	@Test
	public void safetyPedEntry() throws Exception {
		SafetyPed ped = SafetyPed.getInstance(app);
		assertTrue(ped.isSupported());
		List<KeyCoorInfo> keys = new ArrayList<>();
		// Ten digit keys 50 dots wide in one row at y 400 to 479, each marked 0, then ok marked 1
		// and cancel marked 2.
		for (int i = 0; i < 10; i++) {
			keys.add(new KeyCoorInfo("k" + i, i * 50, 400, i * 50 + 49, 479, 0));
		}
		keys.add(new KeyCoorInfo("ok", 0, 500, 199, 579, 1));
		keys.add(new KeyCoorInfo("cancel", 300, 500, 499, 579, 2));
		Bundle init = new Bundle();
		init.putIntArray("lenLimit", new int[]{4, 6});
		Map<String, String> map = ped.initPed(init, keys);
		// initPed maps the ten digit keys to ten distinct values.
		assertEquals(10, map.size());
		assertEquals(10, new HashSet<>(map.values()).size());

		K21Sim.set("pinpad.keys", "1234E");
		Events ev = new Events();
		Bundle options = new Bundle();
		options.putInt("keyIndex", 1);
		options.putString("pan", PedTest.PAN);
		options.putInt("pinblockType", SafetyPed.PIN_BLOCK_FORMAT_2);
		Bundle second = new Bundle(options);
		Entry entry = e -> {
			// Every start, the retry included, re-runs initPed with the same keys, and each start
			// gets its own copy of second.
			ped.initPed(init, keys);
			ped.startPinInput(new Bundle(second), e);
		};
		ev.again = entry;
		ped.startPinInput(options, ev);
		assertEquals(stars(4, "confirm false"), ev.await());
		// Format 2 gives the same clear block for any PAN: 2, the length 4, the digits, then F
		// padding.
		assertEquals("241234FFFFFFFFFF", clearBlock(ev.block));
		assertEquals(stars(4, "confirm false"), ev.next.await());
		assertEquals("245678FFFFFFFFFF", clearBlock(ev.next.block));
		K21Sim.set("pinpad.keys", "12C");
		ev = new Events();
		ev.again = entry;
		entry.start(ev);
		assertEquals(stars(2, "cancel"), ev.await());
		assertEquals(stars(4, "confirm false"), ev.next.await());
		assertEquals("245678FFFFFFFFFF", clearBlock(ev.next.block));
		// a second entry started while the first waits for keys takes its place
		K21Sim.set("pinpad.keys", "12");
		ev = new Events();
		entry.start(ev);
		ev.awaitInputs(2);
		K21Sim.set("pinpad.keys", "5678E");
		Events next = new Events();
		entry.start(next);
		assertEquals(stars(4, "confirm false"), next.await());
		assertEquals("245678FFFFFFFFFF", clearBlock(next.block));
		// endInputPin returns true, and afterwards rom reports getK21UsingTPState as false.
		assertTrue(ped.endInputPin());
		assertFalse(rom.getK21UsingTPState());

		try {
			options.putString("pan", "123");
			// With a three-digit PAN, startPinInput throws PARAM_NO_INIT.
			SafetyPed.getInstance(app).startPinInput(options, ev);
			fail();
		} catch (PINPADException e) {
			assertEquals(PINPADException.PINPAD_CODE_ERR_PARAM_NO_INIT[0], e.getErrCode());
		}
		K21Sim.set("terminal.hardware", "010101");
		// isSupported reads K21Sim's "terminal.hardware" and "terminal.app"; each of these values
		// makes it false.
		assertFalse(SafetyPed.getInstance(app).isSupported());
		K21Sim.set("terminal.hardware", "010102");
		K21Sim.set("terminal.app", "APP.I80-V1.4.1");
		assertFalse(SafetyPed.getInstance(app).isSupported());
	}

	@Test
	public void onlinePinThroughPinService() throws Exception {
		AppHost.bindPinService(app);
		Bundle param = new Bundle();
		param.putString("pan", PedTest.PAN);
		param.putIntArray("lenLimit", new int[]{4, 6});

		K21Sim.set("pinpad.keys", "1234E");
		Events ev = new Events();
		Ped.getInstance().startPinInput(app, 1, param, ev);
		// Runs the main looper so the pending service connection is delivered before the entry can
		// read keys.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stars(4, "confirm false"), ev.await());
		assertEquals(StringUtil.byte2HexStr(PedTest.format0("1234")), clearBlock(ev.block));
		// After the entry ends, Ped has unbound the one connection it made.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		K21Sim.set("pinpad.keys", "12");
		ev = new Events();
		Ped.getInstance().startPinInput(app, 1, param, ev);
		shadowOf(Looper.getMainLooper()).idle();
		ev.awaitInputs(2);
		// cancelPinRequest returns true while the entry waits, and the listener gets a cancel
		// after two inputs.
		assertTrue(Ped.getInstance().cancelPinRequest());
		assertEquals(stars(2, "cancel"), ev.await());

		// a PIN service that gives no PIN pad
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Ped.ACTION).setPackage("com.evretec.pinservice"),
				new ComponentName("com.evretec.pinservice", "NoPad"), new DeviceServiceEngine.Stub() {
					@Override
					public PinPad getPinPad() {
						return null;
					}
				});
		// Binding for Ped.ACTION in that package now gets an engine whose getPinPad returns null,
		// so the entry ends with a single ERROR_CODE_OTHER and no inputs.
		ev = new Events();
		Ped.getInstance().startPinInput(app, 1, param, ev);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("error " + PedConstant.ERROR_CODE_OTHER), ev.await());
	}
}
