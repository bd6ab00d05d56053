/*
 * Exercises TerminalManager, TerminalCommand, the speaker beeper and SerialNumberOperation against
 * the simulated K21. Results are read from its units: the system unit records beeps, LEDs, reboots
 * and baud, and the feature unit holds the enabled set. Each test starts from K21Sim.reset. stop
 * also calls cleanSafe, because reset alone leaves a latched tamper in place, and it clears the
 * stored hardware info. des3 rebuilds the K21's 3DES on the host side, so challenges, encrypted
 * IMSIs and serial-number blobs can be compared byte for byte.
 */
package com.evretec.smartposapi.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioManager;

import com.evretec.command.i.SerialNumberOperation2;
import com.evretec.command.status.DeviceModel;
import com.evretec.command.status.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.PedTest;
import com.evretec.smartposapi.serialnumber.SerialNumberOperation;
import com.evretec.smartposapi.serialnumber.TerminalSerialNumberInfo;
import com.evretec.utils.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import k21stub.FeatureUnit;
import k21stub.K21Device;
import k21stub.K21Sim;
import k21stub.ParamUnit;
import k21stub.SystemUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TerminalManager's and TerminalCommand's jobs, the speaker beeper and the serial-number
 * personalisation, against the K21 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalManagerTest {

	private final TerminalManager tm = TerminalManager.getInstance();
	private final TerminalCommand tc = TerminalCommand.getInstance();
	/**
	 * Unit 0x1D keeps lists and counters (beeps, leds, reboots, baudCode, installed) that the
	 * tests read after each call.
	 */
	private final SystemUnit sys = (SystemUnit) K21Device.get().unit(0x1D);

	@Before
	public void start() {
		K21Sim.reset();
	}

	@After
	public void stop() throws Exception {
		K21Sim.reset();
		// Needed because K21Sim.reset does not clear a latched tamper, as
		// tamperIsLatchedUntilCleanSafe shows.
		tm.cleanSafe();
		((ParamUnit) K21Device.get().unit(0xFF)).hardwareInfo = null; // terminal.hardware again
	}

	/** 3DES ECB, double-length key, zero padding: the K21's encryption as a host would check it. */
	static byte[] des3(byte[] key16, byte[] data) throws Exception {
		// Pads up to a multiple of 8 with zeros: a 15-byte IMSI gives (15+7)/8*8 = 16 bytes, while
		// 16 bytes stays 16.
		return PedTest.des("DESede/ECB", key16, Arrays.copyOf(data, (data.length + 7) / 8 * 8), true);
	}

	@Test
	public void deviceInfoModelAndLink() throws Exception {
		K21Sim.set("terminal.app", "APP.I80.V1.0.0");
		DeviceInfo info = tm.getDeviceInfo();
		assertEquals("K21SIM000001", info.getTermSN());
		assertEquals("APP.I80.V1.0.0", info.getAppVersion());
		assertEquals("FW.K21.V1.0.0", info.getFirmwareVersion());
		assertEquals("P0001", info.getProduceSN());
		assertEquals("Boot.V1.0.0", info.getBootVersion());
		DeviceModel model = tc.getDeviceModel();
		assertEquals(4, model.getModelType());
		assertEquals(100, model.getVersion());
		assertTrue(tc.ping());
		assertEquals("1G", tc.getRamSize());
		assertEquals("8G", tc.getStorageSize());
	}

	@Test
	public void deviceInfoLayoutTakesBcdLengthsAndEmptyFields() throws Exception {
		// An empty SN must come back as "", not fail, while the other fields keep their values.
		K21Sim.set("terminal.sn", "");
		K21Sim.set("terminal.csn", "CSN-0123456789");
		K21Sim.set("terminal.ksn", "FFFF9876543210E00001");
		DeviceInfo info = tm.getDeviceInfo();
		assertEquals("", info.getTermSN());
		assertEquals("CSN-0123456789", info.getCSN());
		assertEquals("FFFF9876543210E00001", info.getKSN());
		assertEquals("0001", info.getProductID());
		assertEquals("0002", info.getManufacturerID());
		assertEquals("P0001", info.getProduceSN());
	}

	@Test
	public void productStringsAndHardwareInfo() throws Exception {
		assertEquals("K21SIM000001", tm.getSN());
		// A part number with non-ASCII characters round-trips. Setting PRODUCT_SN is refused and
		// leaves the SN unchanged.
		assertTrue(tm.setProductCmd(TerminalManager.PRODUCT_PN, "PN-\u6d4b\u8bd5-1"));
		assertEquals("PN-\u6d4b\u8bd5-1", tm.getProductCmd(TerminalManager.PRODUCT_PN));
		assertFalse(tm.setProductCmd(TerminalManager.PRODUCT_SN, "X"));
		assertEquals("K21SIM000001", tm.getSN());
		byte[] was = tm.getHardwareInfo();
		// After reset the hardware info reads {1, 1, 2}; a longer array written later is returned
		// exactly.
		assertArrayEquals(new byte[]{1, 1, 2}, was);
		byte[] hw = {1, 1, 1, 2, 2, 0x12, 0x34};
		assertTrue(tm.setHardwareInfo(hw));
		assertArrayEquals(hw, tm.getHardwareInfo());
	}

	@Test
	public void buzzerAndLights() throws Exception {
		// n is a baseline so that entries are checked by offset, whatever the list already holds.
		int n = sys.beeps.size();
		tm.beep(TerminalManager.BEEP_MODE_FAILURE);
		assertArrayEquals(new int[]{3, 2730, 200, 200}, sys.beeps.get(n));
		// An unknown mode records nothing, which is why the beepCustom entry sits at n + 1.
		tm.beep(99);
		tm.beepCustom(1, 3000, 150, 50);
		assertArrayEquals(new int[]{1, 3000, 150, 50}, sys.beeps.get(n + 1));
		// setLengthParams lands in the same beep list as a four-value entry.
		assertTrue(tc.setLengthParams(1, 2, 3, 4));
		assertArrayEquals(new int[]{1, 2, 3, 4}, sys.beeps.get(n + 2));

		n = sys.beeps.size();
		tm.startBeep(1000);
		// Waits up to two seconds for five beeps; the extra 200 ms then confirms that no sixth
		// arrives, so startBeep(1000) yields exactly five.
		for (int i = 0; i < 200 && sys.beeps.size() < n + 5; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		assertEquals(n + 5, sys.beeps.size());
		// After stopBeep and a 300 ms settle, the count must stay frozen for another 300 ms, even
		// though 600 000 ms was asked for.
		tm.startBeep(600_000);
		tm.stopBeep();
		Thread.sleep(300);
		n = sys.beeps.size();
		Thread.sleep(300);
		assertEquals(n, sys.beeps.size());

		// The two colour bits are ORed, and twinkle sets entries 8 and 2 of the LED map to 2.
		byte both = TerminalManager.INDICATOR_LIGHT_COLOR_RED | TerminalManager.INDICATOR_LIGHT_COLOR_GREEN;
		assertTrue(tm.indicatorLight(both, TerminalManager.INDICATOR_LIGHT_OPERATION_TWINKLE));
		assertEquals(Integer.valueOf(2), sys.leds.get(8));
		assertEquals(Integer.valueOf(2), sys.leds.get(2));
	}

	@Test
	public void speakerBeepSetsTheVolumeAndARestartStopsTheFirstTone() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// The notification volume is 3 while the tone plays and is restored to 5 after it ends.
		tm.startBeep(ctx, 10_000);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		// Restarting with 600 ms leaves only one beeper thread after 300 ms, so the first tone
		// stopped; within about another second none remain.
		tm.startBeep(ctx, 600);
		Thread.sleep(300);
		assertEquals(1, beeperThreads());
		for (int i = 0; i < 100 && beeperThreads() > 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(0, beeperThreads());
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	private static long beeperThreads() {
		// Counts live threads whose class name ends in Beeper$BeeperThread.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("Beeper$BeeperThread")).count();
	}

	@Test
	public void voltagesClockAndSettings() throws Exception {
		K21Sim.set("battery.button", "2.50");
		// The button voltage follows the simulation key; the lithium voltage is the default after
		// reset.
		assertEquals("2.50", tm.buttonBatteryVoltage());
		assertEquals("3.20", tm.lithiumBatteryVoltage());

		assertTrue(tm.setSystemTime("20260102030405"));
		String now = tm.getSystemTime();
		// Only the minute is compared, since the clock keeps running after it is set.
		assertTrue(now, now.startsWith("202601020304"));
		// A string that is too short returns false, but an invalid month (13) throws SDKException
		// "01": two separate failure paths.
		assertFalse(tm.setSystemTime("2026"));
		try {
			tm.setSystemTime("20261340250000");
			fail();
		} catch (SDKException e) {
			assertEquals("01", e.getErrCode());
		}

		int reboots = sys.reboots;
		assertTrue(tm.reset());
		assertEquals(reboots + 1, sys.reboots);
		assertTrue(tm.changeRTS_Test());
		assertTrue(tm.setBaudrate(3));
		assertEquals(3, sys.baudCode);
		assertTrue(tm.setAppClientVersion(TerminalManager.CLIENT_VERSION_CCB));
		assertEquals(TerminalManager.CLIENT_VERSION_CCB, tm.getAppClientVersion());
		assertEquals(sys.installed, tm.updateSystem());
		assertArrayEquals(new byte[]{1, 2, 3}, tm.echo1(new byte[]{1, 2, 3}));
		assertArrayEquals(new byte[]{7}, tm.echo2((byte) 7));
		try {
			// A zero byte is rejected with the parameter error code rather than echoed.
			tm.echo2((byte) 0);
			fail();
		} catch (SDKException e) {
			assertEquals(SDKException.SDK_CMD_ERROR_PARAM[0], e.getErrCode());
		}
		assertNull(tc.writeStringData("hello"));
		assertTrue(tc.verifyPin((byte) 1));
		assertFalse(tc.verifyPin((byte) 0));
	}

	@Test
	public void tamperIsLatchedUntilCleanSafe() throws Exception {
		assertEquals(TerminalManager.SAFEMODE_NO_SECURITY_ATTACK, tm.getSafeMode());
		K21Sim.set("terminal.tamper", "1");
		assertEquals(TerminalManager.SAFEMODE_HARDWARE_SECURITY_ATTACK, tm.getSafeMode());
		assertEquals("00000001", tm.getSafeGpioValue());
		K21Sim.reset();
		// The tamper stays latched across K21Sim.reset; only cleanSafe clears it, and cleanSafe
		// also puts safe mode back to closed.
		assertEquals(TerminalManager.SAFEMODE_HARDWARE_SECURITY_ATTACK, tm.getSafeMode());
		assertTrue(tc.setMode(TerminalManager.OPENSAFEMODE));
		assertEquals(TerminalManager.OPENSAFEMODE, tm.isSafeMode());
		tm.cleanSafe();
		assertEquals(TerminalManager.SAFEMODE_NO_SECURITY_ATTACK, tm.getSafeMode());
		assertEquals("00000000", tm.getSafeGpioValue());
		assertEquals(TerminalManager.CLOSESAFEMODE, tm.isSafeMode());
	}

	@Test
	public void featuresEnabledDisabledCleared() throws Exception {
		FeatureUnit features = (FeatureUnit) K21Device.get().unit(0xFE);
		// Each call adds its number to the enabled set, and setAutoRunApp(3) removes 3.
		// formatSystemFile empties the set.
		assertTrue(tm.setAutoRunCheckself(3));
		assertTrue(tm.setAutoRunCheckself(5));
		assertEquals("[3, 5]", features.enabled.toString());
		assertTrue(tm.setAutoRunApp(3));
		assertEquals("[5]", features.enabled.toString());
		assertTrue(tm.formatSystemFile());
		assertTrue(features.enabled.isEmpty());
	}

	@Test
	public void onlineLockAndUnlock() throws Exception {
		byte[] key = StringUtil.hexStr2Bytes("0123456789ABCDEFFEDCBA9876543210");
		String challenge = tm.getCheckNumber();
		assertEquals(16, challenge.length());
		// A wrong response gives "01". The right one is the hex of des3 of the challenge under the
		// test key, checked against a newly fetched challenge.
		assertEquals("01", tm.check("0011223344556677"));
		challenge = tm.getCheckNumber();
		assertEquals("00", tm.check(StringUtil.byte2HexStr(des3(key, StringUtil.hexStr2Bytes(challenge)))));

		byte[] imsi = "460001234567890".getBytes(StandardCharsets.US_ASCII);
		assertEquals("00", tm.lockOnline(imsi));
		// k21Encrypt must equal the host-side des3 under the same key, with the 15-byte IMSI
		// padded to 16.
		assertArrayEquals(des3(key, imsi), tm.k21Encrypt(imsi));
		Map<String, byte[]> info = tm.getInfo1("1234", "460001234567890");
		// getInfo1 returns eight entries; SN and IMEI are raw ASCII, RANDOM is 8 bytes and
		// SHA(TINFO) 32 bytes.
		assertEquals(8, info.size());
		assertEquals("K21SIM000001", new String(info.get("SN"), StandardCharsets.US_ASCII));
		assertArrayEquals(imsi, info.get("IMEI"));
		assertEquals(8, info.get("RANDOM").length);
		assertEquals(32, info.get("SHA(TINFO)").length);

		byte[] rand = info.get("RANDOM");
		// Returning the random unchanged fails with "01"; its des3 under the key succeeds, and so
		// does veriyUnLockForAlg with algorithm 0.
		assertEquals("01", tm.veriyUnLock(rand, rand));
		assertEquals("00", tm.veriyUnLock(rand, des3(key, rand)));
		assertEquals("00", tm.veriyUnLockForAlg(rand, des3(key, rand), (byte) 0));
		assertArrayEquals(imsi, tm.transmission(imsi));
	}

	@Test
	public void serialNumberPersonalisationWritesThenReadsBack() throws Exception {
		SerialNumberOperation sno = SerialNumberOperation.getInstance();
		byte des = SerialNumberOperation.ALGORITHM_IDENTIFIES_DES;
		byte i80 = SerialNumberOperation.TERMINAL_MODEL_I80;
		byte[] root = StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF");
		// The check value is the first 4 bytes of des3 applied to 16 zero bytes under the root
		// key. Any other 4 bytes are refused, as the next line checks.
		byte[] kcv = Arrays.copyOf(des3(root, new byte[16]), 4);
		byte[] sn = "I80SN0000042".getBytes(StandardCharsets.US_ASCII);

		assertTrue(sno.externalCertification(i80, des, new byte[]{0x30, 0x31, 0x32}));
		assertFalse(sno.loadEnctyptSnKey(i80, des, sn, root, new byte[]{1, 2, 3, 4}));
		assertTrue(sno.loadEnctyptSnKey(i80, des, sn, root, kcv));
		assertTrue(sno.loadVnAndTerminalType(i80, new byte[]{0x56, 0x4E}, new byte[]{0x01}));
		assertTrue(SerialNumberOperation2.getInstance().importKeyUnchecked(i80, new byte[]{0x56, 0x4E}, new byte[]{0x01}));
		assertTrue(sno.isEncryptKeyExist());

		TerminalSerialNumberInfo q = sno.queryTerminalSn(des, i80);
		assertEquals(0, q.getRet());
		assertEquals("I80SN0000042", q.getSN());
		assertEquals("I80", q.getTerminalModel());
		assertEquals(8, q.getRandom().length);

		byte[] client = {0x12, 0x34};
		// The plaintext is the 2 client bytes followed by the 12 SN bytes, 14 in all, which des3
		// pads to 16.
		byte[] plain = new byte[client.length + sn.length];
		System.arraycopy(client, 0, plain, 0, 2);
		System.arraycopy(sn, 0, plain, 2, sn.length);
		assertArrayEquals(des3(root, plain), sno.getEncryptedSn(des, i80, client));
		// getTerminalKey reports the loaded key's check value as hex.
		assertEquals(StringUtil.byte2HexStr(kcv), tc.getTerminalKey());
	}
}
