package com.evretec.utils.log4j;

/**
 * Log4j配置
 * <p>The SDK logs through android.util.Log, which needs no set-up, so configure has nothing to do.
 */
public class Log4jUtil {

	/**
	 * Called before each reconnect to the K21.
	 */
	public static void configure() {
	}
}
