package com.evretec.smartposapi.terminal;

/**
 * K21升级、下载进度回调
 */
public interface OnUpdateCallback {
	/**
	 * @param percentage 0..100
	 */
	void onProgress(int percentage);

	/**
	 * @param code SDKException code
	 * @param desc its message
	 */
	void onError(String code, String desc);

	/**
	 * @param success whether the update ended well
	 */
	void onEndUpdate(boolean success);
}
