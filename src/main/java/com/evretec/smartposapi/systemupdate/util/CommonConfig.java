package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

/**
 * 终端管理服务器配置
 * <p>The update server's address, as upTermInfos was given it ("host" or "host:port"; the port
 * is Constant.port when none is given), with the timeout and retries of Constant.
 */
public class CommonConfig {

	private static String mtmsServAddr = Constant.ip;
	private static int mtmsServPort = Constant.port;

	/**
	 * @param context the app's context
	 * @param ip the server, "host" or "host:port"
	 */
	public static synchronized void refresh(Context context, String ip) {
		int colon = ip.lastIndexOf(':');
		if (colon < 0) {
			mtmsServAddr = ip;
			mtmsServPort = Constant.port;
		} else {
			mtmsServAddr = ip.substring(0, colon);
			mtmsServPort = Integer.parseInt(ip.substring(colon + 1));
		}
	}

	/** @return the server's host */
	public static synchronized String getMtmsServAddr() {
		return mtmsServAddr;
	}

	/** @return the server's port */
	public static synchronized int getMtmsServPort() {
		return mtmsServPort;
	}

	/** @return the connect and read timeout, ms */
	public static int getUpTimeout() {
		return Constant.timeout * 1000;
	}

	/** @return the retries after a failed connect or send */
	public static int getUpReNum() {
		return Constant.retryNum;
	}
}
