/*
 * Covers the update flow end to end against a local update server and the simulated K21: reporting
 * installed versions, storing offered tasks as strategies, resuming a partial download, checking
 * MD5, installing K21 firmware and an OEM zip, then rebooting. Other tests run the OEM installer
 * on command.xml zips with its APK signature check, reach the K21 and root shell through the
 * device factory, and round-trip TLV. Events turns the update callbacks into a queue of strings
 * read in order; idle() joins update threads so one step finishes before the next begins.
 */
package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.evretec.SoSDKManager;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.AppInfo;
import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;
import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.ConnectionHelper;
import com.evretec.smartposapi.systemupdate.util.DBOpenHelper;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.ReadKeyUtil;
import com.evretec.smartposapi.systemupdate.util.ResponseCodeConst;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;
import com.evretec.smartposapi.systemupdate.util.oem.OemUpdateUtils;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.LogConfigurator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import evretec.middleware.apksignlib.verify.ApkVerifyApi;
import jdk.security.jarsigner.JarSigner;
import k21stub.K21Device;
import k21stub.K21Sim;
import k21stub.SystemUnit;
import mtmsstub.MtmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * System update: the update check with the server stand-in, download and install of a K21
 * firmware and an OEM package, the OEM installer with its service-apk check, and the TLV codec.
 */
@RunWith(RobolectricTestRunner.class)
public class SysUpdateTest {

	/** Device folders the code uses; each made here when absent (its topmost missing folder kept). */
	private static final String[] DIRS = {"/mnt/sdcard/mtms", "/mnt/sdcard/mtms_log",
			"/mnt/sdcard/evretec_assistant", "/oem"};
	/**
	 * Topmost folders created by host(), deleted after each test so device folders that already
	 * existed stay.
	 */
	private final List<File> made = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SoSDKManager rom = new SoSDKManager();
	/**
	 * The last space-separated word of Build.DISPLAY; reported versions carry it as a suffix, e.g.
	 * V1.0.1_ followed by this word.
	 */
	private final String pro = Build.DISPLAY.substring(Build.DISPLAY.lastIndexOf(' ') + 1);

	/** What the update reports, in order. */
	static class Events implements OnUpInfoCallback, OnSysUpdateCallback {
		/**
		 * Unbounded queue the callbacks fill from the update threads, read in order by the tests.
		 */
		final BlockingQueue<String> q = new LinkedBlockingQueue<>();
		/**
		 * Offered updates by program id, overwritten on each onUpEnd; tests clear it before a
		 * check whose offer they inspect.
		 */
		final Map<String, UpdateAppInfo> offered = new HashMap<>();

		@Override
		public void onUpEnd(boolean isUpdate, List<UpdateAppInfo> list, boolean isMobile, int s) {
			for (UpdateAppInfo i : list) {
				offered.put(i.getProgramid(), i);
			}
			q.add("upEnd " + isUpdate);
		}

		@Override
		public void onError(String code, String message) {
			q.add("error " + code + " " + message);
		}

		@Override
		public void onProgressMessage(String message) {
		}

		@Override
		public void onEndUpdate(boolean success) {
			q.add("end " + success);
		}

		/**
		 * Waits up to 60 s for an event, so null means nothing came in that time, then joins any
		 * update thread still running so the next step starts with no check in progress.
		 */
		String next() throws InterruptedException {
			String e = q.poll(60, TimeUnit.SECONDS);
			idle(false);
			return e;
		}
	}

	@Before
	public void host() {
		// Every test shares this SoSDKManager, so the POWER-key state it holds can be read after
		// the update.
		shadowOf(app).setSystemService("SoSDKService", rom);
		for (String d : DIRS) {
			File top = null;
			// Climbs from the folder to its topmost missing ancestor; if anything was missing,
			// that ancestor is recorded for removal and the whole chain is created.
			for (File f = new File(d); !f.exists(); f = f.getParentFile()) {
				top = f;
			}
			if (top != null) {
				made.add(top);
				new File(d).mkdirs();
			}
		}
	}

	@After
	public void clean() {
		new LogConfigurator().configure(); // no more log file
		for (File f : made) {
			FileOptUtil.deleteDir(f);
		}
		// Powers the K21 back on, then resets the simulated device state for the next test.
		new K21GpioController().K21PowerOn();
		K21Sim.reset();
	}

	@Test
	public void updateCheckDownloadsChecksAndInstallsK21AndOemThenReboots() throws Exception {
		// Unit 0x1D of the simulated K21 holds the firmware bytes compared after each install.
		SystemUnit k21 = (SystemUnit) K21Device.get().unit(0x1D);
		SysUpdateManager sum = SysUpdateManager.getInstance(app);
		StrategyDaoImpl strategies = new StrategyDaoImpl(app);
		Events ev = new Events();
		try (ServerSocket s = new ServerSocket(0)) {
			// Binding then closing a socket yields a port with nothing listening on it.
			int dead = s.getLocalPort();
			s.close();
			assertFalse("a refused connect is a failure, not a throw",
					new ConnectionHelper("127.0.0.1", dead, 1000, app).connect());
			// The check itself still returns true; the refused connection arrives as an NC error
			// through onError.
			assertTrue(sum.upTermInfos(ev, "127.0.0.1:" + dead));
			assertEquals("error NC " + ResponseCodeConst.map.get("NC"), ev.next());
		}

		// Seeded random bytes, so the same seed always gives the same firmware and comparisons are
		// exact.
		byte[] fw = bytes(4200, 1);
		String oemVer = "V1.0.1_" + pro;
		// The OEM zip's version file carries the offered version, which lets the later check
		// report the OEM as installed.
		byte[] oem = zip(entries("command.xml", "<command>"
				+ "<file type=\"file\" path=\"files/OemVersion.xml\" destPath=\"/oem/OemVersion.xml\"/>"
				+ "<file type=\"file\" path=\"files/media/boot.txt\" destPath=\"/oem/media/boot.txt\"/>"
				+ "</command>", "files/OemVersion.xml", "<OemVersion>" + oemVer + "</OemVersion>",
				"files/media/boot.txt", "welcome"));
		try (MtmsServer server = new MtmsServer(0)) {
			String ip = "127.0.0.1:" + server.port();
			server.offer("K21APP", "V2.0.0", fw);
			server.offer("OEM", oemVer, oem);
			assertTrue(sum.upTermInfos(ev, ip));
			assertEquals("upEnd true", ev.next());
			// The reported K21 version is the device's app version plus the display suffix; with
			// no OEM installed yet its old version reads V0.0.0 plus the suffix.
			String k21Ver = TerminalManager.getInstance().getDeviceInfo().getAppVersion() + "_" + pro;
			assertEquals(k21Ver, server.reported.get("K21APP"));
			assertEquals(k21Ver, ev.offered.get("K21APP").getOldVer());
			assertEquals("V2.0.0", ev.offered.get("K21APP").getNewVer());
			assertEquals("V0.0.0_" + pro, ev.offered.get("OEM").getOldVer());
			assertEquals("an unset property gives the default", "", CommonHelper.getprop("ro.no.such", ""));
			assertEquals(oemVer, ev.offered.get("OEM").getNewVer());
			// Download size is compared as a floating value with zero tolerance.
			assertEquals(oem.length, ev.offered.get("OEM").getDownloadSize(), 0);
			// The stored task keeps the MD5 of the full zip, downloaded flag 2, and the byte size
			// in upMediaVsn.
			Strategy o = strategies.getStrategyByprogramid("OEM").get(0);
			assertEquals(StringUtil.byte2HexStr(md5(oem)), o.getMd5());
			assertEquals("2", o.getDownloaded());
			assertEquals(String.valueOf(oem.length), o.getUpMediaVsn());

			// a download cut short, then another check: the OEM task and its part stay
			File part = new File(CommonConst.getAppPackagePath(o));
			part.getParentFile().mkdirs();
			// A 100-byte partial file at the task's package path makes the next check keep the
			// same task id and offer only the rest, oem.length minus 100.
			Files.write(part.toPath(), Arrays.copyOf(oem, 100));
			ev.offered.clear();
			assertTrue(sum.upTermInfos(ev, ip));
			assertEquals("upEnd true", ev.next());
			assertEquals(o.getId(), strategies.getStrategyByprogramid("OEM").get(0).getId());
			assertEquals(oem.length - 100, ev.offered.get("OEM").getDownloadSize(), 0);

			PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
			assertTrue(sum.downloadAndUpdate(ev));
			// Polled directly rather than through next(), because next() would join the update
			// thread, which waits for the reboot.
			assertEquals("end true", ev.q.poll(90, TimeUnit.SECONDS));
			// The reboot request can come after the end callback, so this polls for up to ten
			// seconds.
			for (int i = 0; i < 100 && shadowOf(pm).getTimesRebooted() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals("asks the host to reboot", 1, shadowOf(pm).getTimesRebooted());
			idle(true); // the reboot would end the update thread's wait
			// No further event follows the reboot.
			assertNull(ev.q.poll());
			assertFalse("the POWER key is freed again", rom.getKeyPowerState());
			assertArrayEquals(fw, k21.firmware);
			assertFalse(K21Device.get().loader().on);
			assertEquals("welcome", new String(Files.readAllBytes(new File("/oem/media/boot.txt").toPath())));
			// With both tasks done the strategy table is empty or absent from the DAO's answer.
			assertTrue(strategies.get() == null || strategies.get().isEmpty());
			DBOpenHelper helper = DBOpenHelper.getInstance(app);
			helper.getWritableDatabase().execSQL("alter table strategy rename to strategy_away");
			helper.close(); // no query prepared before
			try {
				assertNull("a query that fails reads as none", strategies.get());
				assertTrue(strategies.getAppTask("0").isEmpty());
			} finally {
				// Renamed back in finally so the table is restored even if an assertion fails.
				helper.getWritableDatabase().execSQL("alter table strategy_away rename to strategy");
			}
			// The installed OEM is recorded in the app-info table; its version is read back and a
			// param version round-trips through update.
			AppInfo installed = new AppInfoDaoImpl(app).getByProgramId("OEM", "3");
			assertEquals(oemVer, installed.getVersion());
			installed.setParamVersion("P2");
			assertTrue(new AppInfoDaoImpl(app).update(installed));
			assertEquals("P2", new AppInfoDaoImpl(app).getByProgramId("OEM", "3").getParamVersion());
			assertFalse(new File(CommonConst.getAppPackagePath(o)).exists());

			// the OEM now installed is not offered again; a firmware whose bytes differ from the
			// MD5 that was offered is refused
			server.offer("K21APP", "V3.0.0", bytes(4200, 2));
			ev.offered.clear();
			assertTrue(sum.upTermInfos(ev, ip));
			assertEquals("upEnd true", ev.next());
			assertEquals(oemVer, server.reported.get("OEM"));
			assertEquals("[K21APP]", ev.offered.keySet().toString());
			// The firmware is offered again with other bytes while the task keeps the MD5 from the
			// first offer, so the download fails with F3, nothing is flashed and the downloaded
			// file is removed.
			server.offer("K21APP", "V3.0.0", bytes(4200, 3));
			assertTrue(sum.downloadAndUpdate(ev));
			assertEquals("error F3 " + ResponseCodeConst.map.get("F3"), ev.next());
			assertEquals("end false", ev.next());
			assertArrayEquals(fw, k21.firmware);
			assertFalse(new File(CommonConst.DOWNLOAD_PATH + "K21APP").exists());

			// a mirror without a port is tried twice, then given up
			Strategy bad = new Strategy();
			bad.setProgramid("ROM");
			bad.setVersion("x");
			bad.setMirrors("127.0.0.1");
			bad.setDownloaded("2");
			strategies.delete();
			strategies.save(bad);
			// download() blocks, so it runs on its own thread and queues its result after the NC
			// error, which fixes the order the test expects.
			new Thread(() -> ev.q.add("download " + sum.download())).start();
			assertEquals("error NC " + ResponseCodeConst.map.get("NC"), ev.next());
			assertEquals("download false", ev.next());
		}
	}

	@Test
	public void installOemCopiesFilesAndTakesOnlyAServiceApkTheCaSigned() throws Exception {
		// Two APKs signed with different keys from the test keystore; only the signer alias is
		// expected to pass the check against the CA key.
		byte[] signed = signedApk("signer");
		byte[] rogue = signedApk("rogue");
		// The command deletes /oem/media, copies a text file there, writes the same file as a
		// logo, and installs the service APK from the zip.
		String cmd = "<command><file type=\"delete\" path=\"/oem/media\"/>"
				+ "<file type=\"file\" path=\"files/boot.txt\" destPath=\"/oem/media/boot.txt\"/>"
				+ "<file type=\"logo\" path=\"files/boot.txt\" destPath=\"/oem/media/splash.img\"/>"
				+ "<file type=\"service\" path=\"files/verify.apk\" destPath=\"/oem/verifi/apkverifyservice.apk\"/>"
				+ "</command>";
		new File("/oem/media").mkdirs();
		// A stale file in /oem/media shows whether the delete step ran.
		Files.write(new File("/oem/media/old.txt").toPath(), new byte[1]);
		File pkg = new File("/mnt/sdcard/mtms/test-oem.zip");

		Files.write(pkg.toPath(), zipWith(cmd, rogue));
		// With the rogue APK the install returns false and no service APK is written.
		assertFalse(new OemUpdateUtils(pkg.getPath()).installOem(app));
		assertFalse(new File("/oem/verifi/apkverifyservice.apk").exists());

		Files.write(pkg.toPath(), zipWith(cmd, signed));
		assertTrue(new OemUpdateUtils(pkg.getPath()).installOem(app));
		assertFalse(new File("/oem/media/old.txt").exists());
		assertEquals("hello", new String(Files.readAllBytes(new File("/oem/media/boot.txt").toPath())));
		assertEquals("root access closed after the logo", "0", SystemProperties.get("persist.sys.root_access"));
		assertArrayEquals(signed, Files.readAllBytes(new File("/oem/verifi/apkverifyservice.apk").toPath()));
		// Installing the service APK also places its native library, taken from lib/armeabi-v7a,
		// under lib/arm, and its assets/verify.key under key/.
		assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File("/oem/verifi/lib/arm/libverify.so").toPath()));
		assertTrue(new File("/oem/verifi/key/verify.key").isFile());

		// a file changed after signing
		File apk = new File("/mnt/sdcard/mtms/changed.apk");
		Map<String, byte[]> e = new LinkedHashMap<>();
		try (ZipFile z = new ZipFile(writeTo(apk, signed))) {
			for (ZipEntry x : java.util.Collections.list(z.entries())) {
				e.put(x.getName(), z.getInputStream(x).readAllBytes());
			}
		}
		// classes.dex is replaced while the signature files stay, so the signed digests no longer
		// match the contents.
		e.put("classes.dex", new byte[]{9});
		Files.write(apk.toPath(), zip(e));
		String ca = ReadKeyUtil.readKey(app);
		// The same CA key string rejects the changed APK and accepts the untouched one.
		assertFalse(new ApkVerifyApi().ApkVerifyWithCapkString(apk.getPath(), ca, 0, true));
		assertTrue(new ApkVerifyApi().ApkVerifyWithCapkString(writeTo(apk, signed).getPath(), ca, 0, true));
	}

	@Test
	public void deviceOperationsReachTheK21AndTheRootShell() throws Exception {
		IBaseSysDev dev = DevFactory.getIBaseSysDev(app);
		// The serial number comes from the simulated K21.
		assertEquals("K21SIM000001", dev.getTmSerialNum(app));
		assertTrue("sosu (its stand-in only logs a reboot)", dev.reboot());
		File apk = writeTo(new File("/mnt/sdcard/mtms/a.apk"), signedApk("signer"));
		assertFalse("this host has no Android 6 installPackage", dev.installApk(app, apk.getPath()));
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void tlvCodec() {
		Map<String, Pair<Integer, byte[]>> m = new LinkedHashMap<>();
		// Four tags that exercise each length form: 2 value bytes, a 4-byte integer, 300 bytes
		// needing 82 01 2C, and 200 bytes needing 81 C8.
		new TagBinaryValue<>().setTag("9F30").setValue("03".getBytes()).put(m);
		new TagHexValue<>().setTag("9F18").setValue(1000).put(m);
		byte[] big = bytes(300, 4);
		new TagBinaryValue<>().setTag("BF48").setValue(big).put(m);
		new TagBinaryValue<>().setTag("5A").setValue(bytes(200, 5)).put(m);
		byte[] tlv = TlvUtil.encodingTLV(m);
		// The first 17 bytes: tag 9F30 with its 2 bytes, tag 9F18 with length 04 and 000003E8
		// (1000), then tag BF48 with the long-form length 82 012C (300).
		assertEquals("9F300230339F1804000003E8BF4882012C",
				StringUtil.byte2HexStr(Arrays.copyOf(tlv, 17)));
		// Tag 5A starts at offset 317, which is the 17 header bytes plus the 300 value bytes; its
		// length 200 is above 127, so it takes the one-byte long form 81 C8.
		assertEquals("5A81C8", StringUtil.byte2HexStr(Arrays.copyOfRange(tlv, 317, 320)));
		Map<String, Pair<Integer, byte[]>> back = TlvUtil.decodingTLV(tlv);
		assertEquals(4, back.size());
		// The hex value decodes back as a long, 1000L.
		assertEquals(1000L, new TagHexValue().setTag("9F18").getValue(back));
		assertArrayEquals(big, (byte[]) new TagBinaryValue().setTag("BF48").getValue(back));
		// Each decoded pair's key holds the value length.
		assertEquals(200, (int) back.get("5A").getKey());

		// The empty string stays a record of length 0, so three strings give three records and the
		// indexes stay aligned.
		List<Pair<Integer, byte[]>> records = TlvUtil.unpackArray(
				TlvUtil.packArray(Arrays.asList("3|OEM|1||V1||", "", "3|ROM|1||R||")));
		assertEquals(3, records.size());
		assertEquals("3|ROM|1||R||", new String(records.get(2).getValue()));
		assertEquals(0, (int) records.get(1).getKey());
	}

	/**
	 * Finds every thread with a SysUpdateManager frame on its stack, interrupts it if asked, and
	 * joins it for up to 20 s; the break keeps a thread from being joined once per matching frame.
	 */
	static void idle(boolean interrupt) throws InterruptedException {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				if (f.getClassName().startsWith(SysUpdateManager.class.getName())) {
					if (interrupt) {
						e.getKey().interrupt();
					}
					e.getKey().join(20000);
					break;
				}
			}
		}
	}

	/**
	 * Seeded, so each call with the same seed and length gives the same bytes.
	 */
	static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	static byte[] md5(byte[] b) throws Exception {
		return java.security.MessageDigest.getInstance("MD5").digest(b);
	}

	/**
	 * Takes alternating name and text arguments; the LinkedHashMap keeps zip entries in argument
	 * order, so command.xml comes first.
	 */
	static Map<String, byte[]> entries(String... nameText) {
		Map<String, byte[]> m = new LinkedHashMap<>();
		for (int i = 0; i < nameText.length; i += 2) {
			m.put(nameText[i], nameText[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return m;
	}

	static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return b.toByteArray();
	}

	static byte[] zipWith(String cmd, byte[] apk) throws Exception {
		Map<String, byte[]> m = entries("command.xml", cmd, "files/boot.txt", "hello");
		m.put("files/verify.apk", apk);
		return zip(m);
	}

	static File writeTo(File f, byte[] b) throws Exception {
		Files.write(f.toPath(), b);
		return f;
	}

	/** @return an apk-like zip with a lib and a key, JAR-signed by the alias's key (test keystore) */
	static byte[] signedApk(String alias) throws Exception {
		Map<String, byte[]> m = entries("AndroidManifest.xml", "<manifest/>", "classes.dex", "dex",
				"assets/verify.key", "key");
		m.put("lib/armeabi-v7a/libverify.so", new byte[]{1, 2});
		// The signer reads a ZipFile, so the unsigned zip goes to a temp file, deleted in finally.
		File unsigned = File.createTempFile("apk", ".zip");
		try {
			Files.write(unsigned.toPath(), zip(m));
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] pw = "standin".toCharArray();
			// The keystore comes from the test classpath; the alias picks which private key signs.
			ks.load(SysUpdateTest.class.getResourceAsStream("/systemupdate/signers.p12"), pw);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipFile z = new ZipFile(unsigned)) {
				new JarSigner.Builder((KeyStore.PrivateKeyEntry) ks.getEntry(alias,
						new KeyStore.PasswordProtection(pw))).build().sign(z, out);
			}
			return out.toByteArray();
		} finally {
			unsigned.delete();
		}
	}
}
