package com.evretec.utils.shell;

import android.util.Log;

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
}
