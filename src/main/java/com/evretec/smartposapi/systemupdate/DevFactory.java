package com.evretec.smartposapi.systemupdate;

import android.content.Context;

/**
 * 设备操作工厂
 */
public class DevFactory {

	private static IBaseSysDev dev = null;

	/**
	 * @param context the caller's context
	 * @return the terminal's operations (one instance, which keeps the serial number once read)
	 */
	public static synchronized IBaseSysDev getIBaseSysDev(Context context) {
		if (dev == null) {
			dev = new BaseSysDevImpl();
		}
		return dev;
	}
}
