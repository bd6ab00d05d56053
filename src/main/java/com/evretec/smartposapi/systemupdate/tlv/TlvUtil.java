package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evretec.middleware.tlv.TlvParseOneTlvResult;
import evretec.middleware.tlv.TlvUnit;

/**
 * TLV编解码
 * <p>The update server's messages (BER-TLV): each item is its tag (1 byte, or more when the low
 * five bits of the first byte are all set, as in 9F30 or BF48; later bytes follow while their top
 * bit is set), its length (one byte below 0x80, else 0x81 and one byte or 0x82 and two bytes) and
 * its value. A list of records (packArray) is one value: each record is 2 bytes of length, most
 * significant first, then its UTF-8 text.
 */
public class TlvUtil {

	/**
	 * @param map tag (hex) to Pair(length, value bytes)
	 * @return the items, in the map's order
	 */
	public static byte[] encodingTLV(Map<String, Pair<Integer, byte[]>> map) {
		evretec.middleware.tlv.Tlv t = new evretec.middleware.tlv.Tlv();
		for (Map.Entry<String, Pair<Integer, byte[]>> e : map.entrySet()) {
			byte[] value = e.getValue().getValue();
			t.add(new TlvUnit(Integer.parseInt(e.getKey(), 16), value.length, value));
		}
		return t.packet();
	}

	/**
	 * @param tlv the items
	 * @return tag (upper-case hex) to Pair(length, value bytes)
	 * @throws IllegalArgumentException when an item runs past the end
	 */
	public static Map<String, Pair<Integer, byte[]>> decodingTLV(byte[] tlv) {
		Map<String, Pair<Integer, byte[]>> map = new HashMap<String, Pair<Integer, byte[]>>();
		evretec.middleware.tlv.Tlv t = new evretec.middleware.tlv.Tlv();
		int i = 0;
		while (i < tlv.length) {
			TlvParseOneTlvResult r = t.parseOneTlv(tlv, i);
			if (r == null) {
				throw new IllegalArgumentException("TLV item at " + i + " runs past the end");
			}
			map.put(com.evretec.utils.TlvUtil.tagToHex(r.tlvUnit.getTag()),
					new Pair<Integer, byte[]>(r.tlvUnit.getLen(), r.tlvUnit.getValue()));
			i = r.nextOffset;
		}
		return map;
	}

	/**
	 * @param tlv the items
	 * @return the items for a log, "tag=value-hex" each, or the bytes in hex when they are no TLV
	 */
	public static String printLogStr(byte[] tlv) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Pair<Integer, byte[]>> e : decodingTLV(tlv).entrySet()) {
				sb.append(e.getKey()).append('=')
						.append(StringUtil.byte2HexStr(e.getValue().getValue())).append(' ');
			}
			return sb.toString().trim();
		} catch (RuntimeException e) {
			return StringUtil.byte2HexStr(tlv);
		}
	}

	/**
	 * @param records the records' texts
	 * @return the records as one value
	 */
	public static byte[] packArray(List<String> records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String r : records) {
			byte[] b = r.getBytes(StandardCharsets.UTF_8);
			out.write(b.length >> 8);
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/**
	 * @param packed records as packArray gives them
	 * @return each record as Pair(length, its bytes)
	 */
	public static List<Pair<Integer, byte[]>> unpackArray(byte[] packed) {
		List<Pair<Integer, byte[]>> list = new ArrayList<Pair<Integer, byte[]>>();
		int i = 0;
		while (i + 2 <= packed.length) {
			int n = ((packed[i] & 0xFF) << 8) | (packed[i + 1] & 0xFF);
			byte[] b = new byte[n];
			System.arraycopy(packed, i + 2, b, 0, n);
			list.add(new Pair<Integer, byte[]>(n, b));
			i += 2 + n;
		}
		return list;
	}
}
