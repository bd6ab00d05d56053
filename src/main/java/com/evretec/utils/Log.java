package com.evretec.utils;

/**
 * SDK日志，转到android.util.Log
 */
public class Log {

	private static final String TAG = "SDK";

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	/** Debug line under the SDK's tag. */
	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	/** Error line under the given tag. */
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
