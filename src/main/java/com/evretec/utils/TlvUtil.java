package com.evretec.utils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvParseOneTlvResult;
import evretec.middleware.tlv.TlvUnit;

/**
 * EMV TLV data as a map of tag to value, both as upper-case hex text (e.g. "9F02" to
 * "000000001000"), built on Tlv.
 */
public class TlvUtil {

	/**
	 * @param tlv TLV data as hex text; null or "" give an empty map
	 * @return tag to value, in the data's order; a repeated tag keeps its last value, and parsing
	 *         stops at a malformed element
	 */
	public static Map<String, String> tlvToMap(String tlv) {
		return tlvToMap(StringUtil.hexStr2Bytes(tlv));
	}

	/**
	 * @param tlv TLV data; null gives an empty map
	 * @return tag to value, as tlvToMap(String)
	 */
	public static Map<String, String> tlvToMap(byte[] tlv) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (tlv == null) {
			return map;
		}
		Tlv t = new Tlv();
		int offset = 0;
		while (offset < tlv.length) {
			TlvParseOneTlvResult r = t.parseOneTlv(tlv, offset);
			if (r == null) {
				break;
			}
			map.put(tagToHex(r.tlvUnit.getTag()), StringUtil.byte2HexStr(r.tlvUnit.getValue()));
			offset = r.nextOffset;
		}
		return map;
	}

	/**
	 * @return the tag as upper-case hex text of whole bytes, e.g. 0x9F02 as "9F02", 0x5A as "5A"
	 */
	public static String tagToHex(int tag) {
		String hex = Integer.toHexString(tag).toUpperCase(Locale.US);
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	/**
	 * @param map tag to value, as hex text
	 * @return the TLV data, in the map's order
	 */
	public static byte[] mapToTlv(Map<String, String> map) {
		Tlv t = new Tlv();
		for (Map.Entry<String, String> e : map.entrySet()) {
			byte[] v = StringUtil.hexStr2Bytes(e.getValue());
			t.add(new TlvUnit(Integer.parseInt(e.getKey(), 16), v.length, v));
		}
		return t.packet();
	}

	/**
	 * @return the TLV data of mapToTlv as upper-case hex text
	 */
	public static String mapToTlvStr(Map<String, String> map) {
		return StringUtil.byte2HexStr(mapToTlv(map));
	}
}
