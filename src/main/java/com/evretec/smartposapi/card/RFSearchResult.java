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

}
