package com.evretec.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 外置SD卡路径
 */
public class SdPath {

	/**
	 * Finds the removable SD card among the mounted file systems (/proc/mounts): a volume mounted
	 * under /storage other than the emulated internal storage, e.g. /storage/1A2B-3C4D.
	 *
	 * @return the SD card's mount point, or null when none is mounted
	 */
	public static String getRealExternalSDpath() {
		try (BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] f = line.split(" ");
				if (f.length > 2 && f[1].startsWith("/storage/")
						&& !f[1].startsWith("/storage/emulated") && !f[1].startsWith("/storage/self")) {
					return f[1];
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
