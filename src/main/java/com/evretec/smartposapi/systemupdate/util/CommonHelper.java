/*
 * Static helpers for the system-update code: creating directories, checking IPv4 addresses and
 * ports, fixed sleeps, copying an asset to disk, syncing to disk, and reading or writing Android
 * system properties through reflection. They also drive device services: the power-key state
 * through the "SoSDKService" system service, a screen wake lock, the keyguard and notifications.
 * getFixAppVersion joins getprop, the OEM version file and TerminalManager's DeviceInfo into one
 * map, adding the suffix that getProMarking cuts from the ROM string. The getK21AppVer,
 * getK21SysVer, getOemVer and getRomVer helpers cut version pieces out of such strings. Many
 * methods catch their own exceptions and report failure as a false or empty return instead of
 * throwing.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Logger;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CommonHelper {

	private static final Logger logger = Logger.getLogger(CommonHelper.class);
	/**
	 * Holds the value last read by getKeyPowerState, and stays false until a read succeeds; it is
	 * public static so callers can read it back later.
	 */
	public static boolean oldKeyPowerState = false;
	private static CommonHelper commonHelper = null;
	/**
	 * Static, so it is shared by every CommonHelper instance; null means no lock is held through
	 * this class.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private static final String TAG = CommonHelper.class.getSimpleName();

	/**
	 * get util instance
	 */
	public static CommonHelper getInstance() {
		// Lazily builds the single instance on first call; the wake-lock and keyguard methods are
		// instance methods, but all the state they touch is static.
		if (commonHelper == null) {
			commonHelper = new CommonHelper();
		}
		return commonHelper;
	}

	/**
	 * 创建目录，目录中间缺失的也会创建
	 * 
	 * @param path
	 *            目录名
	 * @return 是否已创建，true：表示目录存在，false：表示目录不存在
	 */
	public static boolean makeDir(String path) {
		logger.info("待创建的目录：" + path);
		boolean result = false;
		// A path that StringUtil.isEmpty reports as empty yields false without touching the file
		// system.
		if (!StringUtil.isEmpty(path)) {
			try {
				File f = new File(path);
				// 目录不存在则创建
				if (!f.exists()) {
					// 判断创建结果
					if (f.mkdirs()) {
						logger.info("目录创建成功：" + path);
						result = true;
					}
				} else {
					// 目录已经存在则不需要创建
					result = true;
				}
			} catch (Exception e) {
				logger.error("创建目录发生异常", e);
			}
		}
		// True when the path already existed or mkdirs created it and any missing parents; false
		// on empty input, failed creation or an exception.
		return result;
	}

	/**
	 * 校验IP地址是够合法，目前只支持IPV4格式
	 * 
	 * @param ip
	 *            待校验的ip地址字符串
	 * @return 是否合法，true：表示合法，false：表示不合法
	 */
	public static boolean isIpValid(String ip) {
		boolean result = false;
		// 分段判断
		String[] ipArr = ip.split("\\.");
		if (ipArr.length == 4) {
			for (int i = 0; i < ipArr.length; i++) {
				try {
					// A part that is not a number, such as "a" or an empty part from "1..2.3",
					// throws NumberFormatException and is caught below, giving false.
					Integer number = Integer.valueOf(ipArr[i]);
					if (number < 0 || number > 255) {
						logger.error("连接使用的IP地址格式不正确");
						return result;
					}
				} catch (Exception e) {
					logger.error("校验IP地址发生异常", e);
					return result;
				}
			}
			result = true;
		} else {
			logger.error("连接使用的IP地址长度不正确");
		}
		// 返回验证结果
		return result;
	}

	/**
	 * 校验端口是否合法
	 * 
	 * @param port
	 *            端口号
	 * @return 是否合法，true：合法，false：不合法
	 */
	public static boolean isPortValid(int port) {
		boolean result = true;
		// 小于1024 或者 大于65535
		if (port < 1024 || port > 65535) {
			logger.error("连接使用的端口不合法");
			result = false;
		}
		return result;
	}

	/**
	 * 一般休眠使用，sleep30秒
	 */
	public static void commonWait() {
		try {
			// Blocks the calling thread for 30 seconds.
			Thread.sleep(30 * 1000);
		} catch (InterruptedException e) {
			Thread.interrupted();
			logger.error("获得commonWait Time异常(可能线程被终止)");
		}
	}

	public static void waitForMutex() {
		try {
			// Blocks for 10 seconds; an interrupt only ends the sleep early and is otherwise
			// ignored.
			Thread.sleep(10 * 1000);
		} catch (InterruptedException localInterruptedException) {
		}
	}

	/**
	 * 从assets中拷贝文件
	 * 
	 * @param oldPath
	 *            assets中的源文件路径
	 * @param newPath
	 *            目标文件路径
	 */
	public static boolean copyFile(Context context, String oldPath,
			String newPath, String name) {
		boolean isSuccess = false;
		InputStream inStream = null;
		FileOutputStream fs = null;

		try {
			try {
				// The source is opened from the app's assets, so oldPath is relative to the assets
				// folder, not a file-system path.
				inStream = context.getResources().getAssets().open(oldPath);
			} catch (Exception e) {
				Log.e("LOG", "获取源文件输入流失败", e);
				return isSuccess;
			}

			if (inStream == null) {
				Log.e("LOG", "源文件输入流不可用");
				return isSuccess;
			} else {
				File file = new File(newPath);
				// Missing parent directories are created first; if that fails, the copy stops with
				// false before any output file is opened.
				if (!file.getParentFile().exists()) {
					if (!file.getParentFile().mkdirs()) {
						Log.e("LOG", "创建目录失败，目录：" + file.getParent());
						return isSuccess;
					}
				}
				if (!file.exists()) {
					if (!file.createNewFile()) {
						Log.e("LOG", "创建文件失败，目录：" + file.getPath());
						return isSuccess;
					}
				}
			}
			fs = new FileOutputStream(newPath);
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read returns -1, which marks the end of the asset
			// stream.
			while ((length = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, length);
				fs.flush();
			}
			inStream.close();
			// Clearing inStream stops the finally block from closing the stream a second time.
			inStream = null;
			fs.close();
			isSuccess = true;
			return isSuccess;
		} catch (Exception e) {
			Log.e("LOG", "拷贝文件异常", e);
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (fs != null) {
					fs.close();
				}
			} catch (Exception e) {
				Log.e("LOG", "关闭文件流异常", e);
			}
		}
		return isSuccess;
	}

	/**
	 * 同步数据到磁盘，防止异常下电，文件信息格式变化
	 */
	public static void flush() {
		// Hands off to ShellCmdHelper's sync so file data written so far reaches storage.
		ShellCmdHelper.getInstance().sync();
	}

	/**
	 * 设置按键电源键的开关机状态
	 */
	public static void setKeyPowerState(Context context, boolean on) {
		// The "SoSDKService" system service is cast to SoSDKManager; a failure, including a
		// missing service, is printed and not passed to the caller.
		SoSDKManager sosdkService = (SoSDKManager) context
				.getSystemService("SoSDKService");
		try {
			sosdkService.setKeyPowerState(on); // true --打开 false--关闭
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("setKeyPowerState:" + e.toString());
		}
	}

	/**
	 * 获取当前按键电源键的开关机状态
	 */
	public static void getKeyPowerState(Context context) {
		SoSDKManager sosdkService = (SoSDKManager) context
				.getSystemService("SoSDKService");
		try {
			// Stores the result in the static oldKeyPowerState instead of returning it; on failure
			// the previous value is kept.
			oldKeyPowerState = sosdkService.getKeyPowerState();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 申请WakeLock
	 */
	public boolean acquireWakeLock(Context context) {
		logger.debug("999991:----");
		boolean isSuccess = true;
		try {
			// A lock that is already held is reused, so repeated calls never stack several locks.
			if (null != mWakeLock && mWakeLock.isHeld()) {
				return isSuccess;
			}
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and
			// ACQUIRE_CAUSES_WAKEUP turns it on when the lock is taken; acquire() has no timeout,
			// so the lock lasts until releaseWakeLock.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "DPA");
			// "DPA"是自定义名称
			mWakeLock.acquire();
			return isSuccess;

		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;

	}

	/**
	 * 释放WakeLock
	 */
	public boolean releaseWakeLock() {
		boolean isSuccess = true;
		try {
			if (null != mWakeLock) {
				// The field is cleared only after a held lock is released; a lock that is no
				// longer held stays referenced, and the method still returns true.
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
					mWakeLock = null;
				}
			}
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * 打开键盘锁
	 */
	public boolean openKeyguardLock(Context context) {
		boolean isSuccess = true;
		try {
			KeyguardManager mKg = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
			// Disables the keyguard through a new KeyguardLock that is not stored anywhere.
			KeyguardManager.KeyguardLock mKeyguard = mKg.newKeyguardLock("");
			mKeyguard.disableKeyguard();
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * 获取系统属性
	 */
	public static String getprop(String property, String defaultValue) {
		String value = defaultValue;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", new Class[] { String.class,
					String.class });
			// An unset property, or a reflective lookup or call that throws, gives defaultValue.
			value = (String) (get
					.invoke(c, new Object[] { property, defaultValue }));
		} catch (Exception e) {
			Log.d(TAG, "get property error, " + e.getMessage());
		}
		// Logs the final value, which is the default when the lookup failed.
		Log.d(TAG, "get property, " + property + " = " + value);
		return value;
	}

	/**
	 * 设置系统属性
	 */
	public static boolean setprop(String property, String value) {
		boolean isSuccess = true;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method set = c.getMethod("set", new Class[] { String.class,
					String.class });
			// android.os.SystemProperties.set is static, so the object passed to invoke is
			// ignored; any reflective failure gives false.
			set.invoke(c, new Object[] { property, value });

		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * 获取各个版本信息
	 * 
	 * @Fields K21APP : key "K21APP"
	 * @Fields K21SYS : key "K21SYS"
	 * @Fields OEM : key "OEM"
	 * @Fields ROM : key "ROM"
	 */
	public static Map<String, String> getFixAppVersion() {

		// All four keys are put first with empty values, so the map always holds every key even
		// when a later step throws SDKException.
		Map<String, String> versionMap = new HashMap<String, String>();
		String appVersionStr = "";
		String sysVersionStr = "";
		String oemVersionStr = "";
		String romVersionStr = "";

		versionMap.put("K21APP", appVersionStr);
		versionMap.put("K21SYS", sysVersionStr);
		versionMap.put("OEM", oemVersionStr);
		versionMap.put("ROM", romVersionStr);

		try {
			// 获取Rom版本号
			romVersionStr = getprop("ro.build.display.id", "");
			String proFix = "";
			boolean isProInstall = false;
			if (!StringUtil.isEmpty(romVersionStr)) {
				versionMap.put("ROM", romVersionStr);
				// pro区分标识
				isProInstall = true;
				// isProInstall is always true here, so the suffix is the text after the last
				// space; for "ABC 1.0 PRO" it is "PRO", and with no space the whole ROM string is
				// used.
				proFix = getProMarking(isProInstall, romVersionStr);
				logger.debug("proMarking:" + proFix);
			} else {

				logger.error("ro.build.display.id romVerStr:" + romVersionStr);
			}

			// 获取OEM版本号
			oemVersionStr = RedFileXMLUtil
					.getOemVersionStr("/oem/OemVersion.xml");
			if (!StringUtil.isEmpty(oemVersionStr)) {
				versionMap.put("OEM", oemVersionStr);
			} else {
				// When the OEM string is empty a placeholder is stored, for example "V0.0.0_PRO"
				// with the suffix above.
				versionMap.put("OEM", "V0.0.0_" + proFix);
			}

			DeviceInfo deviceInfo = TerminalManager.getInstance()
					.getDeviceInfo();
			if (deviceInfo != null) {
				// 获取K21App版本号
				appVersionStr = deviceInfo.getAppVersion();
				if (!StringUtil.isEmpty(appVersionStr)) {
					// App and firmware versions get the same suffix, e.g. "1.2.3" becomes
					// "1.2.3_PRO"; an empty suffix still leaves the trailing underscore.
					versionMap.put("K21APP", appVersionStr + "_" + proFix);
				}
				// 获取K21Sys版本号
				sysVersionStr = deviceInfo.getFirmwareVersion();
				if (!StringUtil.isEmpty(sysVersionStr)) {
					versionMap.put("K21SYS", sysVersionStr + "_" + proFix);
				}

			}

		} catch (SDKException e) {
			e.printStackTrace();
		}

		return versionMap;
	}

	/**
	 * 获取Pro后缀区分标识
	 * 
	 * */
	public static String getProMarking(boolean isProInstall, String str) {
		String tempStr = "";
		try {
			if (isProInstall) {
				// When the separator is missing, lastIndexOf gives -1 and substring(0) returns the
				// whole string; a null str is caught and gives "".
				tempStr = str.substring(str.lastIndexOf(" ") + 1);
			} else {

				tempStr = str.substring(str.lastIndexOf("_") + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tempStr;
	}

	public static String getK21AppVer(String str) {
		try {
			int index = str.indexOf("-V");
			// index > 0 means a "-V" at the very start is not accepted; "APP-V1.2.3" gives
			// "1.2.3".
			if (index > 0) {
				return str.substring(index + "-V".length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getK21SysVer(String str) {
		try {
			int index = str.indexOf("_V");
			if (index > 0) {
				// Takes the four characters after "_V": for "FW_V1234X" index is 2, giving
				// substring(4, 6 + 2) = "1234"; a string too short for that throws, which is
				// caught and gives "".
				return str.substring(index + "_V".length(), index + 6);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getOemVer(String str) {
		try {
			if (!StringUtil.isEmpty(str) && str.length() > 0) {

				// Drops the first character and keeps everything before the first underscore, so
				// "V1.2.3_PRO" gives "1.2.3"; with no underscore indexOf is -1, substring throws
				// and "" is returned.
				String date = str.substring(1, str.indexOf("_"));
				return date;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getRomVer(String str) {
		try {
			String[] versionStr = str.split("\\.");
			if (versionStr != null && versionStr.length > 3) {
				// Needs at least four dot-separated parts and takes the first 12 characters of the
				// fourth, e.g. "A.B.C.abcdefghijklmn" gives "abcdefghijkl"; a shorter fourth part
				// throws and "" is returned.
				return versionStr[3].substring(0, 12);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * 
	 * @param id
	 *            the notifyID to cancel
	 */
	public static void cancelNotification(Context context, int id) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels this app's posted notification with the given id.
		mNotificationManager.cancel(id);
	}
}
