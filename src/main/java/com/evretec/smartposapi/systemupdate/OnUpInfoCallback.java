package com.evretec.smartposapi.systemupdate;

import java.util.List;

/**
 * 终端信息上送回调
 * <p>The end of SysUpdateManager.upTermInfos: one of the two is called, on the update thread.
 */
public interface OnUpInfoCallback {

	/**
	 * The server answered; its offered updates are stored for downloadAndUpdate.
	 *
	 * @param isUpdate whether there is anything to update
	 * @param list one entry per update to download or install
	 * @param isMobile whether the terminal is on a mobile network
	 * @param needSeconds the time the downloads and updates would take, estimated
	 */
	void onUpEnd(boolean isUpdate, List<UpdateAppInfo> list, boolean isMobile, int needSeconds);

	/**
	 * @param code "NC" (no answer), "-1", or the server's answer code
	 * @param message what the code means (ResponseCodeConst)
	 */
	void onError(String code, String message);
}
