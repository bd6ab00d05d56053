package com.evretec.smartposapi.card.rf;

/**
 * MIFARE Plus 通讯结果
 */
public class MifarePlusCommInfo {

	/** 状态码 */
	private byte respCode;
	/** 卡序列号 */
	private byte[] snr;
	/** ATQA */
	private byte[] atqa;
	/** SAK */
	private byte[] sak;
	/** ATS */
	private byte[] ats;
	/** PCD能力1 */
	private byte[] pcdCaps1;
	/** PCD能力2 */
	private byte[] pcdCaps2;
	/** KMF */
	private byte[] kmf;
	/** 读取的块数据 */
	private byte[] readData;
	/** 卡类型 */
	private byte cardType;
	/** 安全等级 */
	private byte cardLevel;

	/**
	 * @return the card's status code: 0 success
	 */
	public byte getRespCode() {
		return respCode;
	}

	/**
	 * @param respCode the card's status code: 0 success
	 */
	public void setRespCode(byte respCode) {
		this.respCode = respCode;
	}

	/**
	 * @return the card's serial number (UID)
	 */
	public byte[] getSnr() {
		return snr;
	}

	/**
	 * @param snr the card's serial number (UID)
	 */
	public void setSnr(byte[] snr) {
		this.snr = snr;
	}

	/**
	 * @return the card's ATQA
	 */
	public byte[] getAtqa() {
		return atqa;
	}

	/**
	 * @param atqa the card's ATQA
	 */
	public void setAtqa(byte[] atqa) {
		this.atqa = atqa;
	}

	/**
	 * @return the card's SAK
	 */
	public byte[] getSak() {
		return sak;
	}

	/**
	 * @param sak the card's SAK
	 */
	public void setSak(byte[] sak) {
		this.sak = sak;
	}

	/**
	 * @return the card's ATS
	 */
	public byte[] getAts() {
		return ats;
	}

	/**
	 * @param ats the card's ATS
	 */
	public void setAts(byte[] ats) {
		this.ats = ats;
	}

	/**
	 * @return the first capability block the card returned
	 */
	public byte[] getPcdCaps1() {
		return pcdCaps1;
	}

	/**
	 * @param pcdCaps1 the first capability block the card returned
	 */
	public void setPcdCaps1(byte[] pcdCaps1) {
		this.pcdCaps1 = pcdCaps1;
	}

	/**
	 * @return the second capability block the card returned
	 */
	public byte[] getPcdCaps2() {
		return pcdCaps2;
	}

	/**
	 * @param pcdCaps2 the second capability block the card returned
	 */
	public void setPcdCaps2(byte[] pcdCaps2) {
		this.pcdCaps2 = pcdCaps2;
	}

	/**
	 * @return the KMF data the card returned
	 */
	public byte[] getKmf() {
		return kmf;
	}

	/**
	 * @param kmf the KMF data the card returned
	 */
	public void setKmf(byte[] kmf) {
		this.kmf = kmf;
	}

	/**
	 * @return the block data read
	 */
	public byte[] getReadData() {
		return readData;
	}

	/**
	 * @param readData the block data read
	 */
	public void setReadData(byte[] readData) {
		this.readData = readData;
	}

	/**
	 * @return the card's type
	 */
	public byte getCardType() {
		return cardType;
	}

	/**
	 * @param cardType the card's type
	 */
	public void setCardType(byte cardType) {
		this.cardType = cardType;
	}

	/**
	 * @return the card's security level
	 */
	public byte getCardLevel() {
		return cardLevel;
	}

	/**
	 * @param cardLevel the card's security level
	 */
	public void setCardLevel(byte cardLevel) {
		this.cardLevel = cardLevel;
	}
}
