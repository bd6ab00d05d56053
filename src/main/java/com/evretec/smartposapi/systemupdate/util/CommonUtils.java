/*
 * Static string, date, number and version helpers used by the system-update code, with no shared
 * state apart from a logger. It covers padding and hex checks, re-decoding a string in a chosen
 * charset, formatting and parsing dates with SimpleDateFormat, IPv4 and port checks, random
 * numbers and digit strings, and comparing dot-separated version strings. Each date helper builds
 * a new SimpleDateFormat on every call, so none of them share a formatter across threads.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;

import com.evretec.utils.CommonUtil;
import com.evretec.utils.log4j.Logger;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * 通用工具方法
 */
public class CommonUtils {
	/** 私有日志输入器 */
	private static final Logger logger = Logger.getLogger(CommonUtil.class);
	/** 默认的16进制的字符串. */
	public static final String HEX_STRING = "0123456789ABCDEFabcdef";
	/** 默认的年月日时分秒的日期格式 */
	public static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
	/** 默认的年月日 格式 */
	public static final String YYYYMMDD = "yyyyMMdd";
	/** 默认的时分秒 格式 */
	public static final String HHMMSS = "HHmmss";
	/** 默认的年月日时分秒毫秒的日期格式 */
	public static final String YYYYMMDDHHMMssSSS = "yyyyMMddHHmmssSSS";
	/** 默认填充空白字符的填充字符串(ASCII码) */
	public static final String FILL_ZERO_ASCII = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
	/** 默认填充空白字符的填充字符串(字符串) */
	public static final String FILL_ZERO_STRING = "00000000000000000000000000000000";

	/**
	 * 
	 * 描述：字符串后面追加填充字符串，并截取为filleCount长度.
	 */
	public static String fillAtBack(String source, String fillString,
			int filleCount) {
		// 空字符串
		if (isEmptyString(source)) {
			// An empty source becomes the fill string itself, so the result is the fill string
			// repeated and then cut.
			source = fillString;
		}
		// 返回结果
		return (source + fillString).substring(0, filleCount);
	}

	/**
	 * 
	 * 描述：判断是否是空字符串.
	 */
	public static boolean isEmptyString(String source) {
		// 返回结果
		return source == null || "".equals(source);
	}

	/**
	 * 
	 * 描述：判断是否是16进制字符串.
	 */
	public static boolean isHexString(String hexString) {
		// 是否合法
		boolean result = false;
		// 非空字符串
		if (!isEmptyString(hexString)) {
			result = true;
			// 进行字符组遍历
			for (char ch : hexString.toCharArray()) {
				// Both upper-case and lower-case hex digits are accepted; an empty string gives
				// false.
				if (HEX_STRING.indexOf(ch) == -1) {
					result = false;
					// 中断循环
					break;
				}
			}
		}
		// 返回结果
		return result;
	}

	/**
	 * 
	 * 描述：将字符串按照指定的字符编码.
	 */
	@SuppressLint("NewApi")
	public static String encodeString(String source, String enCoding) {
		// 字符编码
		String result = null;
		if (isEmptyString(source)) {
			result = null;
		} else {
			// 获取字符编码
			String encode = isEmptyString(enCoding) ? "GBK" : enCoding;
			// 进行字符串编码
			result = new String(source.getBytes(), Charset.forName(encode));
		}
		// 返回结果
		return result;
	}

	/**
	 * 
	 * 获取当前日期指定格式的字符串
	 * 
	 * @param format
	 *            指定格式
	 */
	public static String getCurrentDate(String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		String strDate = dateFormat.format(new Date());
		return strDate;
	}

	/**
	 * 
	 * 描述：将时间转换为指定的时间格式.
	 */
	public static String dateToString(Date date, String format) {
		// 构造格式
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		// 返回结果
		return dateFormat.format(date);
	}

	/**
	 * 描述：根据指定格式，将字符串转换为日期.
	 */
	public static Date dateFromString(String string, String format) {
		// 格式化后的字符串
		Date date = null;
		try {
			// 获取格式化的格式
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			// 进行日期格式化
			date = formatter.parse(string);
		} catch (Exception e) {
			// A bad pattern, a null string or unparseable text all end here, and null is returned.
			logger.error("字符串转换到时间格式发生异常", e);
		}
		// 返回日期格式化字符串
		return date;
	}

	/**
	 * 
	 * 描述：毫秒到日期.
	 */
	public static String dateStringFromLong(long timeMillis, String format) {
		// 时间格式化
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		// Converts epoch milliseconds through a Calendar in the default time zone before
		// formatting.
		calendar.setTimeInMillis(timeMillis);
		// 根据时间，生成日历，获取日期
		return formatter.format(calendar.getTime());
	}

	/**
	 * 
	 * 描述：毫秒转换为日期.
	 */
	public static Date dateFromLong(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		// 根据时间，生成日历，获取日期
		return calendar.getTime();
	}

	/**
	 * 
	 * 描述：日期转换为毫秒.
	 */
	public static long dateToLong(Date date) {
		Calendar calendar = Calendar.getInstance();
		// 设置时间
		calendar.setTime(date);
		return calendar.getTimeInMillis();
	}

	/**
	 * 校验IP地址是够合法，目前只支持IPV4格式
	 * 
	 * @param ip
	 *            待校验的ip地址字符串
	 * @return 是否合法，true：表示合法，false：表示不合法
	 */
	public static boolean isIpValid(String ip) {
		boolean result = false;
		// 分段判断
		String[] ipArr = ip.split("\\.");
		// Same checks as CommonHelper.isIpValid, but a wrong part count or a value outside 0 to
		// 255 returns false without logging.
		if (ipArr.length == 4) {
			for (int i = 0; i < ipArr.length; i++) {
				try {
					Integer number = Integer.valueOf(ipArr[i]);
					if (number < 0 || number > 255) {
						return result;
					}
				} catch (Exception e) {
					logger.error("校验IP地址是否合法发生异常", e);
					return result;
				}
			}
			result = true;
		}

		// 返回验证结果
		return result;
	}

	/**
	 * 校验端口是否合法
	 * 
	 * @param port
	 *            端口号
	 * @return 是否合法，true：合法，false：不合法
	 */
	public static boolean isPortValid(int port) {
		// Valid ports run from 1024 to 65535 inclusive.
		return !(port < 1024 || port > 65535);
	}
	/**
	 * 获取随机数
	 */
	public static int getRandom(int max) {
		Double retDouble = Math.random() * max;
		// intValue truncates, so for a positive max the result runs from 0 to max - 1; a max of 0
		// always gives 0.
		Integer retInt = retDouble.intValue();
		return retInt;
	}

	/**
	 * @Description 比较版本号的大小,前者大则返回一个正数,后者大返回一个负数
	 * @return 0代表相等, 1代表app版本大于sh版本，-1代表app版本小于sh版本
	 */
	public static int cmpVersion(String app, String sh) {
		// Equal strings return 0 before any parsing, so even non-numeric equal versions compare
		// without error.
		if (app.equals(sh)) {
			return 0;
		}
		String[] versionArr1 = app.split("\\.");
		String[] versionArr2 = sh.split("\\.");
		int idx = 0;
		int minLength = Math.min(versionArr1.length, versionArr2.length);// 取最小长度值
		long diff = 0;
		// Compares part by part as numbers, so "1.10" beats "1.9"; a non-numeric part throws
		// NumberFormatException to the caller.
		while (idx < minLength
				&& (diff = Long.parseLong(versionArr1[idx])
						- Long.parseLong(versionArr2[idx])) == 0) {// 逐位比较
			idx++;
		}
		// With an equal common prefix, a non-zero extra part decides: "1.2" against "1.2.0" gives
		// 0, and "1.2" against "1.2.1" gives -1.
		if (diff == 0) {// 如果位数不一致，比较多余位数
			for (int i = idx; i < versionArr1.length; i++) {
				if (Integer.parseInt(versionArr1[i]) > 0) {
					return 1;
				}
			}

			for (int i = idx; i < versionArr2.length; i++) {
				if (Integer.parseInt(versionArr2[i]) > 0) {
					return -1;
				}
			}
			return 0;
		} else {
			return diff > 0 ? 1 : -1;
		}
	}
	/**
	 * @Description 格式化版本号，每一段补足为3位，传入的为数组
	 * @return 001002003
	 */
	private static String formatVersion(String[] arr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			// Pads each part to three digits by prefixing zeros and keeping the last three, so
			// "30" becomes "030" and "1234" keeps only "234".
			String str = "000" + arr[i].trim();
			sb.append(str.substring(str.length() - 3, str.length()));
		}
		return sb.toString();
	}

	/**
	 * 获取当前分辨率.
	 * 
	 * @return the default display
	 */
	public static DisplayMetrics getDefaultDisplay(Activity activity) {
		// 获取当前窗口管理器，并且默认显示的背景宽带和高度
		DisplayMetrics metric = new DisplayMetrics();
		// Fills the metrics from the default display of the activity's window manager.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric;
	}

	/**
	 * 生成带有指定长度的随机数
	 */
	public static String getRandomWithLength(int length) {
		char[] numbersAndLetters = ("0123456789").toCharArray();
		
		StringBuffer result = new StringBuffer();  
        Random random = new Random();  
        for (int i = 0; i < length; i++)
        {  
            // Only the ten digits are used, so the result may start with zeros; a length of zero
            // or less gives "".
            result.append(numbersAndLetters[random.nextInt(10)]);  
        }  
        return result.toString();  
	}
}
