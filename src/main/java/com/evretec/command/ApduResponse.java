package com.evretec.command;

/**
 * APDU响应：卡片返回的数据及状态字
 */
public class ApduResponse {

	/** R-APDU，含SW1 SW2 */
	private byte[] params;

	/**
	 * @return the response APDU with SW1 SW2, or null when the card gave none
	 */
	public byte[] getParams() {
		return params;
	}

	/**
	 * @param params the response APDU with SW1 SW2
	 */
	public void setParams(byte[] params) {
		this.params = params;
	}
}
