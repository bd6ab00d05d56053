/*
 * Checks DeviceMaster under Robolectric. An anonymous SoSDKManager is registered as the
 * "SoSDKService" system service, and it counts getK21CommandService calls, so the test can see
 * that init binds the command service and that later state queries go through it. The states test
 * then sets SD free space through ShadowStatFs, cameras through ShadowCamera and the printer
 * through K21Sim properties, and reads the state code each one produces. It ends with the fixed
 * version and capacity strings. K21Sim.reset after the test keeps simulated properties from
 * reaching other test classes.
 */
package com.evretec.smartposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Environment;

import com.evretec.SoSDKManager;
import com.evretec.aidl.command.CommandTransfer;

import java.util.List;

import k21stub.K21Sim;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

/**
 * DeviceMaster's jobs: init binds the ROM's command service; the device states; the fixed values.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMasterTest {

	/**
	 * Incremented by the overriding SoSDKManager; only its being above zero is asserted, never an
	 * exact count.
	 */
	private int serviceCalls = 0;

	@After
	public void stop() {
		K21Sim.reset();
	}

	/**
	 * ShadowStatFs reports 4096-byte blocks, so mib * 256 free and available blocks make exactly
	 * mib MiB (200 gives 51200 blocks); the total of 1 << 20 blocks is 4 GiB.
	 */
	private static void sdFree(int mib) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, mib * 256, mib * 256);
	}

	@Test
	public void states() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setSystemService("SoSDKService", new SoSDKManager() {
			@Override
			public CommandTransfer getK21CommandService() throws android.os.RemoteException {
				serviceCalls++;
				return super.getK21CommandService();
			}
		});
		DeviceMaster dm = DeviceMaster.getInstance();
		assertNull(dm.getDeviceState(DeviceMaster.SDCARD)); // before init
		assertTrue(dm.init(app));
		// Free space and camera 0 are set after init but before the first query, and they decide
		// the SD card and camera entries below.
		sdFree(200);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

		List<DeviceState> states = dm.getAllDeviceStates();
		int[] types = {DeviceMaster.SDCARD, DeviceMaster.PINPAD, DeviceMaster.CAMERA_FRONT, DeviceMaster.CAMERA_REAR,
				DeviceMaster.PRINTER, DeviceMaster.ICCARDREADER_SLOT1, DeviceMaster.ICCARDREADER_SLOT2,
				DeviceMaster.RFCARDREADER, DeviceMaster.SAMCARDREADER_SLOT1, DeviceMaster.SAMCARDREADER_SLOT2};
		// Expected codes, index for index with types: 200 MiB free gives "51" for the SD card, and
		// with only camera 0 registered the front camera reads "80".
		String[] codes = {"51", "00", "80", "00", "00", "00", "80", "00", "00", "00"};
		// getAllDeviceStates must return exactly these ten types in this order, because the loop
		// compares by index.
		assertEquals(10, states.size());
		for (int i = 0; i < 10; i++) {
			assertEquals(types[i], states.get(i).getStateType());
			assertEquals("entry " + i, codes[i], states.get(i).getStateCode());
		}
		assertTrue(serviceCalls > 0); // the printer was asked through the bound service

		// Pairs of a printer.status value and the printer state code it must map to, so the loop
		// steps by two.
		String[] printer = {"paperout", "41", "hot", "43", "lowvolt", "44", "busy", "80", "papertype", "80"};
		for (int i = 0; i < printer.length; i += 2) {
			K21Sim.set("printer.status", printer[i]);
			assertEquals(printer[i + 1], dm.getDeviceState(DeviceMaster.PRINTER).getStateCode());
		}
		// 300 MiB maps to "00" and 99 MiB to "81", on either side of the 200 MiB that gave "51";
		// each query reflects the newly registered stats.
		sdFree(300);
		assertEquals("00", dm.getDeviceState(DeviceMaster.SDCARD).getStateCode());
		sdFree(99);
		assertEquals("81", dm.getDeviceState(DeviceMaster.SDCARD).getStateCode());
		// Adding camera id 1 turns CAMERA_FRONT from "80" to "00".
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		assertEquals("00", dm.getDeviceState(DeviceMaster.CAMERA_FRONT).getStateCode());
		// Type 0 is none of the listed types and yields null.
		assertNull(dm.getDeviceState(0));

		assertEquals("V1.0.1", dm.getApiVersionName());
		assertEquals(1, dm.getApiVersionCode());
		assertEquals("1G", dm.get_RAM_status());
		assertEquals("8G", dm.get_storage_space());
	}
}
