/*
 * Stand-in for the hidden platform service com.android.internal.os.storage.ExternalStorageFormatter
 * (older Android), which formats the SD card and then wipes the device. Only its component name,
 * which FactoryResetUtil starts, is here; nothing formats or wipes on this machine (under
 * Robolectric the start is recorded, see ShadowContextWrapper.getNextStartedService()).
 */
package com.android.internal.os.storage;

import android.content.ComponentName;

public class ExternalStorageFormatter {

	/** The service's component in the platform package "android". */
	public static final ComponentName COMPONENT_NAME = new ComponentName("android",
			ExternalStorageFormatter.class.getName());
}
