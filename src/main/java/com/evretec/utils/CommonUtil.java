package com.evretec.utils;

/**
 * 通用工具（金额等）
 */
public class CommonUtil {

	/**
	 * Turns an amount field of digits in cents (e.g. the 12 digits of tag 9F02) into yuan with two
	 * decimals, e.g. "000000001000" gives "10.00".
	 *
	 * @return the amount, or null for null or a value that holds other than digits
	 */
	public static String unformatAmount(String amount) {
		if (amount == null || !amount.matches("[0-9]+")) {
			return null;
		}
		return new java.math.BigDecimal(new java.math.BigInteger(amount), 2).toPlainString();
	}
}
