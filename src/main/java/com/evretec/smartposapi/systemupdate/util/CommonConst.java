package com.evretec.smartposapi.systemupdate.util;

/**
 * 公共常量
 */
public class CommonConst {

	/** Where downloads are kept: a folder per program. */
	public static final String DOWNLOAD_PATH = "/mnt/sdcard/mtms/download/";

	/**
	 * @return where the strategy's package is downloaded to:
	 *         DOWNLOAD_PATH/PROGRAMID/PROGRAMID_VERSION.bin for the K21's firmware, .zip for
	 *         the others (ROM, OEM)
	 */
	public static String getAppPackagePath(Strategy s) {
		return DOWNLOAD_PATH + s.getProgramid() + "/" + s.getProgramid() + "_" + s.getVersion()
				+ "." + getFileType(s);
	}

	/** @return the package's file type: bin for the K21's firmware, zip for the others */
	public static String getFileType(Strategy s) {
		return s.getProgramid().startsWith("K21") ? "bin" : "zip";
	}
}
