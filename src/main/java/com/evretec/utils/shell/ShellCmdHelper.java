package com.evretec.utils.shell;

import android.util.Log;

import com.evretec.smartposapi.system.ShellMonitor;

/**
 * Shell命令
 */
public class ShellCmdHelper {

	private static final String TAG = ShellCmdHelper.class.getSimpleName();
	private static ShellCmdHelper self = null;

	/**
	 * @return the one instance
	 */
	public static ShellCmdHelper getInstance() {
		if (self == null) {
			self = new ShellCmdHelper();
		}
		return self;
	}

	/**
	 * Writes what the file systems hold in memory to storage (the shell's sync).
	 */
	public void sync() {
		try {
			new ProcessBuilder("sync").start().waitFor();
		} catch (Exception e) {
			Log.e(TAG, "sync: " + e);
		}
	}

	/**
	 * Restarts the terminal through the root shell (sosu -c reboot).
	 *
	 * @return true when the shell ran the command without an error
	 */
	public boolean reboot() {
		return ShellMonitor.executeCmd("reboot");
	}

	/**
	 * Gives everyone read, write and execute rights on the path and all it holds, through the
	 * root shell (sosu -c chmod -R 777).
	 *
	 * @return true when the shell ran the command without an error
	 */
	public boolean chmod777(String path) {
		return ShellMonitor.executeCmd("chmod -R 777 '" + path.replace("'", "'\\''") + "'");
	}
}
