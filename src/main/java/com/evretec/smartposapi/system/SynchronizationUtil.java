/*
 * Backs up and restores the private data directories of installed apps under /data/data as one zip
 * archive. Both directions follow the same order: set persist.sys.root_access to 1, chown each
 * package directory to system, then zip or unzip through ZipUtils. A finally block then chowns
 * each directory back to the app's uid and sets the property to 0. Package names that are not
 * installed are dropped first, and restore takes its names from the archive's entries.
 */
package com.evretec.smartposapi.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.evretec.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SynchronizationUtil {
	private final static String TAG = SynchronizationUtil.class.getSimpleName();

	/**
	 * Backup reports a failed chown back to app uids as -3. Restore reports it as -4 and uses -2
	 * when it can read no package names from the archive.
	 */
	public static final int CODE_SUCCESS = 0;
	public static final int ERRCODE_ARGUMENT_ERROR = -1;
	public static final int ERRCODE_AUTHOR_UID2SYS = -2;
	public static final int ERRCODE_AUTHOR_SYS2UID = -3;
	public static final int ERRCODE_EXCEPTION = -4;

	/**
	 * Prefix for every chown target and zip path; pathToPackagenames relies on its length to find
	 * where a package name starts.
	 */
	private String dataPath = "/data/data/";
	private Context context;

	public SynchronizationUtil(Context context) {
		this.context = context;
	}

	/**
	 * 备份
	 * 
	 * @param packageNames
	 *            包名数组
	 * @param path
	 *            生成的压缩文件路径
	 * @return 0成功 -1可能包名数组为空 或 文件路径为空 -3可能没系统权限 -4其他
	 */
	public int backup(List<String> packageNames, String path) {
		int err = CODE_SUCCESS;
		if (packageNames == null || packageNames.size() <= 0) {
			err = ERRCODE_ARGUMENT_ERROR;
		} else {
			// Uninstalled names are removed first, so a list holding only unknown packages ends as
			// -1 without attempting a backup.
			packageNames = this.deleteNonentityPackname(packageNames);
			if (packageNames != null && packageNames.size() > 0) {
				if (TextUtils.isEmpty(path)) {
					err = ERRCODE_ARGUMENT_ERROR;
				} else {
					List<Integer> uids = getAppUids(packageNames);
					Log.d(TAG, "备份时:\n路径:" + path + "\n包名:" + packageNames.toString()
							+ "Uids：" + uids);
					SystemProperties.set("persist.sys.root_access", "1");
					Log.d(TAG, "开启系统授权,将uid改为sys");
					boolean result = UidsToSys(packageNames);
					if (!result) {

					}
					Log.d(TAG, "将包名转换为文件");
					List<File> zipfiles = new ArrayList<File>();
					for (int i = 0; i < packageNames.size(); i++) {
						String zipfile = dataPath + packageNames.get(i);
						Log.d(TAG, zipfile);
						zipfiles.add(new File(zipfile));
					}
					Log.d(TAG, "开始备份文件");
					try {
						ZipUtils.zipFiles(zipfiles, new File(path));
						Log.d(TAG, "备份结束");
					} catch (Exception e) {
						// When ZipUtils throws with the message "No entries", the backup still
						// reports success; any other exception gives -4.
						if ("No entries".equals(e.getMessage())) {
							err = CODE_SUCCESS;
						} else {
							err = ERRCODE_EXCEPTION;
						}
						e.printStackTrace();
					} finally {
						// Runs even after a zip failure, so the directories return to their uids.
						// A failed ownership restore replaces the earlier code with -3.
						Log.d(TAG, "还原uid");
						result = sysToUids(uids, packageNames);
						if (!result) {
							err = ERRCODE_AUTHOR_SYS2UID;
						}
						Log.d(TAG, "还原权限");
						SystemProperties.set("persist.sys.root_access", "0");
					}
				}
			} else {
				err = ERRCODE_ARGUMENT_ERROR;
			}
		}
		return err;
	}

	/**
	 * Pairs uids and package names by index and runs chown uid:uid -R on each directory. The
	 * returned flag reflects only the last command, and an empty list gives false.
	 */
	private boolean sysToUids(List<Integer> uids, List<String> packageName) {
		boolean isSuucess = false;
		for (int i = 0; i < uids.size(); i++) {
			int uid = uids.get(i);
			String command = "chown " + uid + ":" + uid + " " + dataPath
					+ packageName.get(i) + " -R";
			isSuucess = ShellMonitor.executeCmd(command);
			Log.d(TAG, "还原uid:" + uid + "packagename" + packageName.get(i) + (isSuucess ? "成功" : "失败"));
		}
		return isSuucess;
	}

	/**
	 * Runs chown system:system -R on each package directory; as in sysToUids, the returned flag
	 * reflects only the last package.
	 */
	private boolean UidsToSys(List<String> packageName) {
		boolean isSuucess = false;
		for (int i = 0; i < packageName.size(); i++) {
			String command = "chown system:system " + dataPath
					+ packageName.get(i) + " -R";
			isSuucess = ShellMonitor.executeCmd(command);
			Log.d(TAG, "packagename:" + packageName.get(i) + "开启"
					+ (isSuucess ? "成功" : "失败"));
		}
		return isSuucess;
	}

	/**
	 * 还原
	 * 
	 * @param path
	 *            还原时文件路径
	 * @return 0:成功 -1路径为空或还原文件失败 -2文件有问题 -3权限问题 -4还原uid失败
	 */
	public int restore(String path) {
		int err = ERRCODE_ARGUMENT_ERROR;
		if (!TextUtils.isEmpty(path)) {

			SystemProperties.set("persist.sys.root_access", "1");
			Log.d(TAG, "开启系统权限,通过压缩文件取包名");
			List<String> packageNames;
			try {
				// Names come from entry paths, not from the caller. An absolute entry or one
				// containing .. makes the whole read fail with IOException, which is then treated
				// as having no names.
				packageNames = getPacknames(new File(path), dataPath);
			} catch (IOException e1) {
				e1.printStackTrace();
				packageNames = null;
			}

			if (packageNames == null || packageNames.size() <= 0) {
				err = ERRCODE_AUTHOR_UID2SYS;
				Log.d(TAG, "通过压缩文件取包名出现错误");
			} else {
				Log.d(TAG, "包名为" + packageNames.toString());

				Log.d(TAG, "删除不存在应用包名备份");
				packageNames = deleteNonentityPackname(packageNames);
				Log.d(TAG, "删除后包名为" + packageNames.toString());

				Log.d(TAG, "将包名转为uids");
				List<Integer> uids = getAppUids(packageNames);
				Log.d(TAG, "Uids:" + uids.toString() + "\n将uid转为sys");
				boolean result = UidsToSys(packageNames);
				if (!result) {
					err = ERRCODE_AUTHOR_SYS2UID;
				}
				Log.d(TAG, "开始还原文件");
				try {
					ZipUtils.upZipFile(new File(path), dataPath, context);
					Log.d(TAG, "还原完成");
					// Success needs both the chown to system and the unzip to work. A failed unzip
					// keeps the initial -1, or -3 if the chown also failed.
					if (result) {
						err = CODE_SUCCESS;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					Log.d(TAG, "还原uid");
					result = sysToUids(uids, packageNames);
					if (!result) {
						err = ERRCODE_EXCEPTION;
					}
					Log.d(TAG, "还原权限");
					SystemProperties.set("persist.sys.root_access", "0");
				}
			}

		} else {
			err = ERRCODE_ARGUMENT_ERROR;
		}
		return err;
	}

	private List<String> deleteNonentityPackname(List<String> packageNames) {
		List<String> tempNames = new ArrayList<String>();
		for (int i = 0; i < packageNames.size(); i++) {
			String packageName = packageNames.get(i);
			if (checkApkExist(context, packageName)) {
				tempNames.add(packageName);
			}
		}
		return tempNames;
	}

	private List<String> getPacknames(File zipFile, String descDir)
			throws IOException {
		List<String> packageNames = new ArrayList<String>();
		File descDirF = new File(descDir);
		if (!descDirF.exists())
			descDirF.mkdirs();
		@SuppressWarnings("resource")
		ZipFile zip = new ZipFile(zipFile);
		for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (!isRelativeEntry(entry.getName())) {
				zip.close();
				throw new IOException("Invalid zip entry: " + entry.getName());
			}
			// Only file entries contribute, and each package name is added once however many files
			// it has.
			if (!entry.isDirectory()) {
				String fileName = descDir + entry.getName();
				fileName = new String(fileName.getBytes(), "utf-8");
				String temp = pathToPackagenames(fileName);
				if (!packageNames.contains(temp)) {
					packageNames.add(temp);
				}
			}
		}
		return packageNames;
	}

	private static boolean isRelativeEntry(String name) {
		// Rejects names that start with / or \ and any segment equal to .., splitting on either
		// separator. For example, "com.a/files/x" passes, while "com.a/../b" and "/etc/x" fail.
		if (name == null || name.startsWith("/") || name.startsWith("\\")) {
			return false;
		}
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	private String pathToPackagenames(String fileName) {
		// Takes the text from the end of dataPath up to the next '/'. For example,
		// "/data/data/com.a/files/x" starts at index 11 and stops before "/files", giving "com.a".
		int start = dataPath.length();
		int end = start;
		while (end < fileName.length()) {
			if (fileName.charAt(end) != '/') {
				end++;
			} else {
				break;
			}
		}
		return fileName.substring(start, end);
	}

	private List<Integer> getAppUids(List<String> Packagenames) {
		List<Integer> ret = new ArrayList<Integer>(Packagenames.size());
		PackageManager pm = context.getPackageManager();
		if (Packagenames != null)
			for (int i = 0; i < Packagenames.size(); i++) {
				String packageName = Packagenames.get(i);
				try {
					ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,
							PackageManager.GET_ACTIVITIES);
					ret.add(applicationInfo.uid);
				} catch (PackageManager.NameNotFoundException e) {
					Log.d(TAG, "");
					e.printStackTrace();
				}
			}
		return ret;
	}

	public static boolean checkApkExist(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName))
			return false;
		try {
			// GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled with their data
			// kept, so those count as present.
			context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

}
