package com.evretec.smartposapi.card;

/**
 * CardReader非接寻卡回调
 */
public interface RfSearchCallback {
	/**
	 * @param result   CardReader.SUCCESS, FAIL or OVERTIME
	 * @param cardType the card's type, on success
	 * @param snr      the card's serial number, on success
	 * @param atqa     the card's ATQA, on success (may be null)
	 */
	void onSearchResult(int result, int cardType, byte[] snr, byte[] atqa);
}
