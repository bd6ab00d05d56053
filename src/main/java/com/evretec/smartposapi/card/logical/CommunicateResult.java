package com.evretec.smartposapi.card.logical;

/**
 * 逻辑卡通讯结果：结果码及返回数据
 */
public class CommunicateResult {

	/** 结果码，0 成功；未收到结果时为 0xFF */
	private byte code = (byte) 0xFF;
	/** 返回数据 */
	private byte[] result;

	/**
	 * @return the card's result code: 0 success; 0xFF when no reply set it
	 */
	public byte getCode() {
		return code;
	}

	/**
	 * @param code the card's result code
	 */
	public void setCode(byte code) {
		this.code = code;
	}

	/**
	 * @return the data the card returned
	 */
	public byte[] getResult() {
		return result;
	}

	/**
	 * @param result the data the card returned
	 */
	public void setResult(byte[] result) {
		this.result = result;
	}
}
