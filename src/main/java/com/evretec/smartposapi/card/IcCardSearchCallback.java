package com.evretec.smartposapi.card;

/**
 * CardReader寻卡回调
 */
public interface IcCardSearchCallback {
	/**
	 * @param result CardReader.SUCCESS, FAIL, OVERTIME, or another code the search gives
	 */
	void onSearchResult(int result);
}
