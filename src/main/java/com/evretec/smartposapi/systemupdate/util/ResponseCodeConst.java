package com.evretec.smartposapi.systemupdate.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 应答码
 * <p>The codes that the update reports, with what they mean: the terminal's own (NC, F1-F3) and
 * the server's answer codes.
 */
public class ResponseCodeConst {

	/** Code to meaning. */
	public static final Map<String, String> map = new HashMap<String, String>();

	static {
		map.put("00", "成功");
		map.put("NC", "网络连接失败");
		map.put("F1", "应答报文解析失败");
		map.put("F2", "无应答报文");
		map.put("F3", "下载文件MD5校验失败");
	}
}
