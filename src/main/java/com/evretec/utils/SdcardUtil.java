package com.evretec.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * SD卡（外部存储）工具
 */
public class SdcardUtil {

	/**
	 * @return the bytes free for apps on the external storage, 0 when it can't be read
	 */
	public static long getSDAvailableSizeNumber(Context context) {
		try {
			return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
