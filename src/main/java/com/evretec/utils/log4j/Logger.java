package com.evretec.utils.log4j;

import android.util.Log;

/**
 * 日志输出器
 * <p>Logs through android.util.Log under the class's simple name (see Log4jUtil).
 */
public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	/**
	 * @param clazz the class that logs
	 * @return a logger that tags its lines with the class's simple name
	 */
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	/** @param msg the message */
	public void debug(Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/** @param msg the message */
	public void info(Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/** @param msg the message */
	public void error(Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * @param msg the message
	 * @param t what was thrown
	 */
	public void error(Object msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
