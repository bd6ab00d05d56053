/*
 * Performs a factory reset in two stages: it formats the PED key area first and requests a device
 * wipe only if that succeeds. The wipe route depends on isExternalSDexit, which reports whether
 * the external SD path has a non-zero formatted size.
 */
package com.evretec.smartposapi.system;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;

import com.android.internal.os.storage.ExternalStorageFormatter;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.SdPath;

import java.io.File;
import java.text.DecimalFormat;

public class FactoryResetUtil {

	/*
	 * 恢复出厂设置
	 * 返回	0成功   -2格式化密钥区失败
	 */
	public static int resetFactory(Context context) {
		boolean formatKeyArea;
		try {
			formatKeyArea = Ped.getInstance().formatKeyArea();
		} catch (SDKException e1) {
			e1.printStackTrace();
			formatKeyArea = false;
		} catch (PINPADException e) {
			e.printStackTrace();
			formatKeyArea = false;
		}
		// An SDKException or PINPADException counts as a failed format, so the method returns -2
		// and requests no wipe.
		if (!formatKeyArea) {
			return -2;
		}
		 // With a card present, the storage formatter service is asked to format and reset.
		 // Otherwise the MASTER_CLEAR broadcast is sent. A return of 0 means only that the request
		 // was issued.
		 if(isExternalSDexit()){
			 Intent intent = new Intent("com.android.internal.os.storage.FORMAT_AND_FACTORY_RESET");
		     intent.putExtra(Intent.EXTRA_REASON, "WipeAllFlash");
		     intent.setComponent(ExternalStorageFormatter.COMPONENT_NAME);
		     context.startService(intent);
		   }
		 else {
				Intent i = new Intent(
						"android.intent.action.MASTER_CLEAR");
				context.sendBroadcast(i);
			}
		return 0;
	}
	private static boolean isExternalSDexit() {
		boolean isExternalSdexit = false;
		String totalSize = "";
		try {
			File dirFile = new File(SdPath.getRealExternalSDpath());
			StatFs statfs = new StatFs(dirFile.getPath());
			long blockSize = statfs.getBlockSize();
			long totalBlocks = statfs.getBlockCount();
			long totalBytes = totalBlocks * blockSize;
			long blockSizeMax = 1024;
			// The first two divisions are long divisions, so the byte count is truncated to whole
			// MiB before dividing by 1024.0. For example, 8589934592 bytes gives 8192 and then
			// 8.0, formatted as "8". A 3 MiB volume gives about 0.003, which "#.##" rounds to "0",
			// so it counts as no card.
			double totalGb = totalBytes / blockSizeMax / blockSizeMax / (double) blockSizeMax;
			DecimalFormat dtf = new DecimalFormat("#.##");
			totalSize = dtf.format(totalGb);
			if (!totalSize.equals("0")) {
				isExternalSdexit = true;
			}
		} catch (Exception e) {
			// A missing path or a StatFs failure lands here and leaves the result false.
			e.printStackTrace();
		}
		return isExternalSdexit;

	}

}
