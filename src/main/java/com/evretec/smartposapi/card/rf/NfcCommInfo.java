package com.evretec.smartposapi.card.rf;

/**
 * NFC通讯结果：状态码及卡片返回的数据
 */
public class NfcCommInfo {

	/** 状态码，0 成功；未收到结果时为 0xFF */
	private byte code = (byte) 0xFF;
	/** 卡片返回的数据 */
	private byte[] data;

	/**
	 * @return the reader's status code: 0 success; 0xFF when no reply set it
	 */
	public byte getCode() {
		return code;
	}

	/**
	 * @param code the reader's status code
	 */
	public void setCode(byte code) {
		this.code = code;
	}

	/**
	 * @return the data the card returned, on success
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data the data the card returned
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
}
