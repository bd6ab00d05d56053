package com.evretec.smartposapi.terminal;

/**
 * 私钥运算结果（安全认证）：状态与输出数据
 */
public class OperationResult {

	private byte status;
	private byte[] data;

	/**
	 * @return the K21's status byte (0 = success)
	 */
	public byte getStatus() {
		return status;
	}

	/**
	 * @param status the K21's status byte
	 */
	public void setStatus(byte status) {
		this.status = status;
	}

	/**
	 * @return the data the K21 returned, or null when the reply held none
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data the data the K21 returned
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
}
