/*
 * Checks host-side system helpers on Robolectric: USB serial discovery and byte transfer over a
 * shadowed USB host, ShellMonitor's stderr-based result, backup and restore of an installed
 * package's data folder with its error codes, the key and status-bar settings through
 * SoSDKService, and factory reset. Folders the tests create are recorded in made, parents first,
 * and removed in reverse order with rm -rf after each test.
 */
package com.evretec.smartposapi.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evretec.SoSDKManager;
import com.evretec.smartposapi.device.usbserial.UsbSerialManager;
import com.evretec.smartposapi.device.usbserial.driver.UsbSerialPort;
import com.evretec.smartposapi.ped.Ped;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host-side system utilities: USB serial over Robolectric's USB host, the root shell (the
 * sosu stand-in on PATH), backup and restore of app data, and the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

	/**
	 * Used both for the installed PackageInfo and for its /data/data folder.
	 */
	private static final String PKG = "org.example.notes";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled parent-first by makeDirs, which is why removeWhatWasMade walks it backwards.
	 */
	private final List<File> made = new ArrayList<>();

	@After
	public void removeWhatWasMade() throws Exception {
		for (int i = made.size() - 1; i >= 0; i--) {
			rmrf(made.get(i));
		}
	}

	private static void rmrf(File f) throws Exception {
		// rm -rf removes whole trees, which File.delete cannot; waitFor makes the removal finish
		// before the next step, and the exit code is not checked.
		new ProcessBuilder("rm", "-rf", f.getPath()).start().waitFor();
	}

	/**
	 * A device with a single configuration holding exactly the given interfaces, so the driver
	 * lookup sees only these classes.
	 */
	private static UsbDevice device(String name, UsbInterface... interfaces) {
		UsbConfiguration cfg = new UsbConfiguration(1, "", 0x80, 50);
		cfg.setInterfaces(interfaces);
		return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "product", "1.0",
				new UsbConfiguration[] {cfg}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	private static UsbInterface intf(int id, int usbClass, int subclass, int type, int mps) {
		UsbInterface i = new UsbInterface(id, 0, "", usbClass, subclass, 0);
		// One OUT endpoint at address 0x02 and one IN endpoint at 0x81 (the 0x80 bit marks IN),
		// both with the given transfer type and max packet size.
		i.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x02, type, mps, 0),
				new UsbEndpoint(0x81, type, mps, 0)});
		return i;
	}

	@Test
	public void usbSerialFindsCdcAcmAndCarriesBytes() throws Exception {
		int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
		// A CDC-ACM device: a communication interface of subclass 2 with an interrupt endpoint,
		// plus a data interface with bulk endpoints.
		UsbDevice acm = device("/dev/bus/usb/001/002",
				intf(0, UsbConstants.USB_CLASS_COMM, 2, UsbConstants.USB_ENDPOINT_XFER_INT, 16),
				intf(1, UsbConstants.USB_CLASS_CDC_DATA, 0, bulk, 16));
		// A mass-storage device that the lookup must skip.
		UsbDevice disk = device("/dev/bus/usb/001/003",
				intf(0, UsbConstants.USB_CLASS_MASS_STORAGE, 6, bulk, 64));
		UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// The true flag grants permission, so lookup and connect run without a permission request.
		shadowOf(usb).addOrUpdateUsbDevice(acm, true);
		shadowOf(usb).addOrUpdateUsbDevice(disk, true);

		UsbSerialManager manager = new UsbSerialManager();
		List<UsbSerialPort> found = new ArrayList<>();
		// The lookup answers through a callback, so a latch waits up to five seconds for the list.
		CountDownLatch done = new CountDownLatch(1);
		manager.findAllUsbSerialPort(app, list -> {
			found.addAll(list);
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("only the CDC-ACM device", 1, found.size());
		UsbSerialPort port = found.get(0);
		assertEquals(acm, port.getDriver().getDevice());

		assertTrue(manager.connect(port, app));
		// The connection is read from the port's private field to reach the shadow's data streams.
		UsbDeviceConnection conn = ReflectionHelpers.getField(port, "mConnection");
		// The 28-byte message is longer than the 16-byte max packet size, so the outgoing stream
		// must still hold all of it, in order, after writeData.
		byte[] sent = "more than one 16-byte packet".getBytes(StandardCharsets.US_ASCII);
		manager.writeData(port, sent);
		byte[] out = new byte[sent.length];
		new DataInputStream(shadowOf(conn).getOutgoingDataStream()).readFully(out);
		assertArrayEquals(sent, out);

		shadowOf(conn).writeIncomingData("0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII));
		byte[] in = new byte[32];
		// Sixteen bytes were queued, so read returns 16 of the 32 asked for.
		assertEquals(16, manager.read(in, in.length, 5000));
		assertEquals("0123456789ABCDEF", new String(in, 0, 16, StandardCharsets.US_ASCII));
		// With nothing queued, a 50 ms read returns 0 instead of blocking.
		assertEquals("nothing more came", 0, manager.read(in, in.length, 50));
		manager.disconnect(port, app);
	}

	@Test(timeout = 20000)
	public void executeCmdIsTrueOnlyWithoutStderr() {
		assertTrue(ShellMonitor.executeCmd("echo hi"));
		assertFalse(ShellMonitor.executeCmd("echo oops >&2"));
		// seq 200000 prints more than a pipe buffer holds, so this passes within the timeout only
		// if executeCmd keeps reading output while the process runs.
		assertTrue("more than a pipe holds", ShellMonitor.executeCmd("seq 200000"));
	}

	/**
	 * Creates missing folders from the top down and records each one after its parent, so cleanup
	 * in reverse order removes children first.
	 */
	private void makeDirs(File dir) {
		if (!dir.exists()) {
			makeDirs(dir.getParentFile());
			made.add(dir);
			dir.mkdir();
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void backupThenRestoreBringsTheFilesBack() throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKG;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = PKG;
		// The uid that restore must give ownership back to, checked through unix:uid below.
		pi.applicationInfo.uid = 10123;
		shadowOf(app.getPackageManager()).installPackage(pi);
		assertTrue(SynchronizationUtil.checkApkExist(app, PKG));
		assertFalse(SynchronizationUtil.checkApkExist(app, "com.example.none"));

		File data = new File("/data/data/" + PKG);
		File a = new File(data, "files/a.txt");
		File p = new File(data, "shared_prefs/p.xml");
		makeDirs(a.getParentFile());
		makeDirs(p.getParentFile());
		Files.write(a.toPath(), "one".getBytes(StandardCharsets.UTF_8));
		Files.write(p.toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
		File zip = new File("target/backup.zip");
		// Removes a zip left from an earlier run before backing up.
		zip.delete();

		SynchronizationUtil sync = new SynchronizationUtil(app);
		assertEquals(SynchronizationUtil.CODE_SUCCESS, sync.backup(Arrays.asList(PKG), zip.getPath()));
		// After the backup one file is changed and one deleted; restore must bring back both
		// original contents.
		Files.write(a.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		p.delete();
		assertEquals(SynchronizationUtil.CODE_SUCCESS, sync.restore(zip.getPath()));
		assertEquals("one", read(a));
		assertEquals("<map/>", read(p));
		assertEquals("owned by the app's uid again", 10123, Files.getAttribute(p.toPath(), "unix:uid"));

		// Without the folder, chown to system fails first: the files come back, the error stays.
		rmrf(data);
		assertEquals(SynchronizationUtil.ERRCODE_AUTHOR_SYS2UID, sync.restore(zip.getPath()));
		assertEquals("one", read(a));

		// A missing folder: the zip fails (-4), then giving it back to the app's uid fails (-3).
		rmrf(data);
		assertEquals(SynchronizationUtil.ERRCODE_AUTHOR_SYS2UID,
				sync.backup(Arrays.asList(PKG), zip.getPath()));
		assertEquals(SynchronizationUtil.ERRCODE_AUTHOR_UID2SYS, sync.restore("target/no-such.zip"));
	}

	@Test
	public void settingsKeepEachStateSet() {
		SystemSettings settings = SystemSettings.getInstance();
		settings.init(app);
		// Before SoSDKService exists, a get reports no support while a set reports an exception.
		assertEquals("no SoSDKService", SystemSettings.CODE_ERROR_NOSUPPORT, settings.getKeyBackState());
		assertEquals(SystemSettings.CODE_ERROR_EXCEPTION, settings.setKeyHomeState(true));

		shadowOf(app).setSystemService("SoSDKService", new SoSDKManager());
		// init runs again after the service is registered so the settings pick it up.
		assertTrue(settings.init(app));
		// Each setter returns CODE_SET_STATE_TRUE on success for either state, and the matching
		// getter maps true and false to CODE_STATE_TRUE and CODE_STATE_FALSE.
		for (boolean state : new boolean[] {true, false}) {
			int want = state ? SystemSettings.CODE_STATE_TRUE : SystemSettings.CODE_STATE_FALSE;
			assertEquals(SystemSettings.CODE_SET_STATE_TRUE, settings.setKeyBackState(state));
			assertEquals(want, settings.getKeyBackState());
			assertEquals(SystemSettings.CODE_SET_STATE_TRUE, settings.setKeyRecentState(state));
			assertEquals(want, settings.getKeyRecentState());
			assertEquals(SystemSettings.CODE_SET_STATE_TRUE, settings.setKeyHomeState(state));
			assertEquals(want, settings.getKeyHomeState());
			assertEquals(SystemSettings.CODE_SET_STATE_TRUE, settings.setKeyPowerState(state));
			assertEquals(want, settings.getKeyPowerState());
			assertEquals(SystemSettings.CODE_SET_STATE_TRUE, settings.setStatusbarState(state));
			assertEquals(want, settings.getStatusbarState());
		}
		// A service reporting version 1.0.1 is still accepted: the get then yields a state instead
		// of CODE_ERROR_NOSUPPORT.
		shadowOf(app).setSystemService("SoSDKService", new SoSDKManager() {
			@Override
			public String getSoSDKApiVersion() {
				return "1.0.1";
			}
		});
		assertTrue(settings.init(app));
		assertEquals("the required version itself", SystemSettings.CODE_STATE_FALSE, settings.getKeyBackState());
	}

	@Test
	public void resetFactoryFormatsTheKeysThenWipes() throws Exception {
		Ped ped = Ped.getInstance();
		// A plain DES key at index 3 must be gone after the reset, showing the PED keys are
		// cleared before the wipe.
		assertTrue(ped.loadPlainDesKey((byte) 3, "0123456789ABCDEF"));
		assertEquals(0, FactoryResetUtil.resetFactory(app));
		assertFalse(ped.isKeyExist(Ped.KEY_TYPE_DES_KEY, 3));
		// no SD card mounted here: the wipe is the MASTER_CLEAR broadcast
		assertEquals("android.intent.action.MASTER_CLEAR", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
