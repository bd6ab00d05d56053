package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * 电源管理
 */
public class PowerManagerUtils {

	/**
	 * Restarts the terminal through the PowerManager (needs the REBOOT permission).
	 */
	public static void reboot(Context context) {
		((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
	}
}
