/*
 * Holds the data of one magnetic-stripe card read: the card number, the three tracks as plain and
 * as encrypted text, a result per track, the expiry date, the service code and the KSN under which
 * the tracks were encrypted. Each field is set and read only through plain accessors that make no
 * checks, so a value never set stays null for the strings and 0 for the track results.
 */
package com.evretec.smartposapi.magcard;

/**
 * 磁条卡信息
 */
public class CardInfo {

	/** 卡号 */
	private String cardNo;
	/** 一磁道 */
	private String tk1;
	/** 二磁道 */
	private String tk2;
	/** 三磁道 */
	private String tk3;
	/** 一磁道结果：0 无，1 有效，2 未检查 */
	private int tk1ValidResult;
	/** 二磁道结果 */
	private int tk2ValidResult;
	/** 三磁道结果 */
	private int tk3ValidResult;
	/** 一磁道密文 */
	private String encryptedTk1;
	/** 二磁道密文 */
	private String encryptedTk2;
	/** 三磁道密文 */
	private String encryptedTk3;
	/** 有效期 */
	private String validDate;
	/** DUKPT加密磁道时的KSN（十六进制） */
	private String dupktKSN;
	/** 服务码 */
	private String serviceCode;

	/**
	 * Null until setCardNo is called; nothing here ties it to the track data.
	 */
	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getTk1() {
		return tk1;
	}

	public void setTk1(String tk1) {
		this.tk1 = tk1;
	}

	public String getTk2() {
		return tk2;
	}

	public void setTk2(String tk2) {
		this.tk2 = tk2;
	}

	public String getTk3() {
		return tk3;
	}

	public void setTk3(String tk3) {
		this.tk3 = tk3;
	}

	/**
	 * Returns 0 until set, which the field's codes read as no track 1.
	 */
	public int getTk1ValidResult() {
		return tk1ValidResult;
	}

	public void setTk1ValidResult(int tk1ValidResult) {
		this.tk1ValidResult = tk1ValidResult;
	}

	/**
	 * An unset result also reads as 0.
	 */
	public int getTk2ValidResult() {
		return tk2ValidResult;
	}

	public void setTk2ValidResult(int tk2ValidResult) {
		this.tk2ValidResult = tk2ValidResult;
	}

	public int getTk3ValidResult() {
		return tk3ValidResult;
	}

	public void setTk3ValidResult(int tk3ValidResult) {
		this.tk3ValidResult = tk3ValidResult;
	}

	public String getEncryptedTk1() {
		return encryptedTk1;
	}

	public void setEncryptedTk1(String encryptedTk1) {
		this.encryptedTk1 = encryptedTk1;
	}

	/**
	 * The text is kept as the setter got it; this class neither encrypts nor decrypts it.
	 */
	public String getEncryptedTk2() {
		return encryptedTk2;
	}

	public void setEncryptedTk2(String encryptedTk2) {
		this.encryptedTk2 = encryptedTk2;
	}

	public String getEncryptedTk3() {
		return encryptedTk3;
	}

	public void setEncryptedTk3(String encryptedTk3) {
		this.encryptedTk3 = encryptedTk3;
	}

	public String getValidDate() {
		return validDate;
	}

	/**
	 * Stored as given, with no check of the date format.
	 */
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * @return the KSN of the DUKPT key the tracks were read under, as hex, or null
	 */
	public String getDupktKSN() {
		return dupktKSN;
	}

	/**
	 * @param dupktKSN the KSN as hex
	 */
	public void setDupktKSN(String dupktKSN) {
		this.dupktKSN = dupktKSN;
	}
}
