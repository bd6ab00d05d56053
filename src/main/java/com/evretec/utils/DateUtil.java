package com.evretec.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * @param pattern a SimpleDateFormat pattern, e.g. "yyyyMMdd"
	 * @return the current date and time in that pattern
	 */
	public static String getCurDateStr(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
