package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.ZipUtils;

import java.io.IOException;

/**
 * APK解包
 */
public class APKUnPackUtil {

	/**
	 * Unpacks the apk (a zip) under destDir.
	 *
	 * @throws IOException when it can't be read or a file can't be written
	 */
	public static void decompress(String archive, String destDir) throws IOException {
		ZipUtils.unzip(archive, destDir);
	}
}
