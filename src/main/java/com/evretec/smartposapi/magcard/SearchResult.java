package com.evretec.smartposapi.magcard;

/**
 * 寻卡结果：寻卡响应码及非接卡序列号
 */
public class SearchResult {

	/** 寻卡响应码 */
	private byte searchRespCode;
	/** 非接卡序列号 */
	private byte[] serialNo;

	/**
	 * @return the search's code: the swipe status, 2 for an inserted card, or the contactless
	 *         card's type
	 */
	public byte getSearchRespCode() {
		return searchRespCode;
	}

	/**
	 * @param searchRespCode the search's code
	 */
	public void setSearchRespCode(byte searchRespCode) {
		this.searchRespCode = searchRespCode;
	}

	/**
	 * @return the contactless card's serial number, or null
	 */
	public byte[] getSerialNo() {
		return serialNo;
	}

	/**
	 * @param serialNo the contactless card's serial number
	 */
	public void setSerialNo(byte[] serialNo) {
		this.serialNo = serialNo;
	}
}
