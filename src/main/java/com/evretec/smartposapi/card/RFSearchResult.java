package com.evretec.smartposapi.card;

/**
 * 非接卡寻卡结果
 */
public class RFSearchResult {

	/** 卡类型 */
	private byte caryType;
	/** 卡序列号 */
	private byte[] SNR;
	/** ATQA */
	private byte[] ATQA;
	/** SAK */
	private byte[] info;

	public byte getCaryType() {
		return caryType;
	}

	public void setCaryType(byte caryType) {
		this.caryType = caryType;
	}

	public byte[] getSNR() {
		return SNR;
	}

	public void setSNR(byte[] SNR) {
		this.SNR = SNR;
	}

	public byte[] getATQA() {
		return ATQA;
	}

	public void setATQA(byte[] ATQA) {
		this.ATQA = ATQA;
	}

	/**
	 * @return the card's SAK, when the search gave it
	 */
	public byte[] getInfo() {
		return info;
	}

	/**
	 * @param info the card's SAK
	 */
	public void setInfo(byte[] info) {
		this.info = info;
	}

}
