package com.evretec.utils.log4j;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志输出器
 * <p>Logs through android.util.Log under the class's simple name (see Log4jUtil) and, once a
 * LogConfigurator with a file appender is configured, also to its file; lines below the
 * configured level are dropped.
 */
public class Logger {

	private static Level rootLevel = Level.DEBUG;
	private static Map<String, Level> levels = new HashMap<String, Level>();
	private static String fileName = null;
	private static long maxFileSize;
	private static int maxBackupSize;

	private final String tag;
	private final String name;

	private Logger(String tag, String name) {
		this.tag = tag;
		this.name = name;
	}

	/**
	 * @param clazz the class that logs
	 * @return a logger that tags its lines with the class's simple name
	 */
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName(), clazz.getName());
	}

	static synchronized void configure(Level root, Map<String, Level> named, String file,
			long maxSize, int maxBackups) {
		rootLevel = root;
		levels = named;
		fileName = file;
		maxFileSize = maxSize;
		maxBackupSize = maxBackups;
	}

	/** @param msg the message */
	public void debug(Object msg) {
		if (on(Level.DEBUG, msg, null)) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	/** @param msg the message */
	public void info(Object msg) {
		if (on(Level.INFO, msg, null)) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	/** @param msg the message */
	public void warn(Object msg) {
		if (on(Level.WARN, msg, null)) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	/** @param msg the message */
	public void error(Object msg) {
		if (on(Level.ERROR, msg, null)) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	/**
	 * @param msg the message
	 * @param t what was thrown
	 */
	public void error(Object msg, Throwable t) {
		if (on(Level.ERROR, msg, t)) {
			Log.e(tag, String.valueOf(msg), t);
		}
	}

	/**
	 * @return whether the line is at or above this logger's level; if so it is also written to
	 *         the file, when one is configured
	 */
	private boolean on(Level level, Object msg, Throwable t) {
		synchronized (Logger.class) {
			Level min = rootLevel;
			int matched = -1;
			for (Map.Entry<String, Level> e : levels.entrySet()) {
				if (name.startsWith(e.getKey()) && e.getKey().length() > matched) {
					matched = e.getKey().length();
					min = e.getValue();
				}
			}
			if (level.value < min.value) {
				return false;
			}
			if (fileName != null) {
				write(level, msg, t);
			}
			return true;
		}
	}

	private void write(Level level, Object msg, Throwable t) {
		File f = new File(fileName);
		try {
			if (f.length() > maxFileSize) {
				new File(fileName + "." + maxBackupSize).delete();
				for (int i = maxBackupSize - 1; i >= 1; i--) {
					new File(fileName + "." + i).renameTo(new File(fileName + "." + (i + 1)));
				}
				f.renameTo(new File(fileName + ".1"));
			}
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			try (PrintWriter out = new PrintWriter(new FileWriter(f, true))) {
				out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
						+ " " + level + " " + tag + " - " + msg);
				if (t != null) {
					t.printStackTrace(out);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "log file " + fileName + ": " + e);
		}
	}
}
