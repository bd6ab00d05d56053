package com.evretec.utils.log4j;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志配置
 * <p>Sets the levels of the Loggers and, with the file appender, the file that they also write
 * to: when the file grows past the maximum size it becomes FILE.1 (FILE.1 becomes FILE.2 and so
 * on, keeping the given count of backups).
 */
public class LogConfigurator {

	private String fileName = null;
	private Level rootLevel = Level.DEBUG;
	private final Map<String, Level> levels = new HashMap<String, Level>();
	private long maxFileSize = 512 * 1024;
	private int maxBackupSize = 5;
	private boolean useFileAppender = false;

	/** @param fileName the log file */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** @param level the level of every logger that no other setting names */
	public void setRootLevel(Level level) {
		this.rootLevel = level;
	}

	/**
	 * @param name a class name, or the start of one (a package)
	 * @param level the level of the loggers of that name
	 */
	public void setLevel(String name, Level level) {
		levels.put(name, level);
	}

	/** @param maxFileSize the size in bytes past which the file is rolled over */
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/** @param maxBackupSize how many rolled-over files are kept */
	public void setMaxBackupSize(int maxBackupSize) {
		this.maxBackupSize = maxBackupSize;
	}

	/** @param useFileAppender whether the loggers also write to the file */
	public void setUseFileAppender(boolean useFileAppender) {
		this.useFileAppender = useFileAppender;
	}

	/**
	 * Applies the settings to all Loggers, those made before too.
	 */
	public void configure() {
		Logger.configure(rootLevel, new HashMap<String, Level>(levels),
				useFileAppender ? fileName : null, maxFileSize, maxBackupSize);
	}
}
