package com.evretec.smartposapi.systemupdate;

/**
 * 下载与升级回调
 * <p>What SysUpdateManager.downloadAndUpdate reports, on the update thread. A finished update
 * ends with the terminal's restart, when one is needed.
 */
public interface OnSysUpdateCallback {

	/** @param message what is being done */
	void onProgressMessage(String message);

	/**
	 * @param code e.g. "NC" (no connection), "F3" (the download's MD5 differs), "-3" (OEM update
	 *            failed)
	 * @param message what the code means
	 */
	void onError(String code, String message);

	/** @param success false: the update ended without (all) updates installed */
	void onEndUpdate(boolean success);
}
