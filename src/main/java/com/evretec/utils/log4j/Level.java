package com.evretec.utils.log4j;

/**
 * 日志级别
 * <p>The levels a Logger line can have, lowest first; a logger set to a level drops lines below it.
 */
public class Level {

	/** Detail for debugging. */
	public static final Level DEBUG = new Level(0, "DEBUG");
	/** Normal progress. */
	public static final Level INFO = new Level(1, "INFO");
	/** Something unexpected that the code gets over. */
	public static final Level WARN = new Level(2, "WARN");
	/** A failure. */
	public static final Level ERROR = new Level(3, "ERROR");

	final int value;
	private final String name;

	private Level(int value, String name) {
		this.value = value;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
