package com.evretec.smartposapi.systemupdate;

import android.content.Context;

/**
 * 终端设备基本操作
 * <p>What the update module asks of the terminal (see DevFactory).
 */
public interface IBaseSysDev {

	/**
	 * @param context the caller's context
	 * @return the terminal's serial number, as the K21 holds it
	 */
	String getTmSerialNum(Context context);

	/** @return the terminal's id at the update server */
	String getBandNum();

	/**
	 * Restarts the terminal.
	 *
	 * @return true when the restart was asked for
	 */
	boolean reboot();

	/**
	 * Installs or replaces an app.
	 *
	 * @param context the caller's context
	 * @param path the apk file
	 * @return true when the app was installed
	 */
	boolean installApk(Context context, String path);
}
