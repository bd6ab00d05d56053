package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Pair<Integer, byte[]>> e : map.entrySet()) {
			byte[] tag = StringUtil.hexStr2Bytes(e.getKey());
			byte[] value = e.getValue().getValue();
			out.write(tag, 0, tag.length);
			int n = value.length;
			if (n < 0x80) {
				out.write(n);
			} else if (n <= 0xFF) {
				out.write(0x81);
				out.write(n);
			} else {
				out.write(0x82);
				out.write(n >> 8);
				out.write(n);
			}
			out.write(value, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * @param tlv the items
	 * @return tag (upper-case hex) to Pair(length, value bytes)
	 * @throws IllegalArgumentException when an item runs past the end
	 */
	public static Map<String, Pair<Integer, byte[]>> decodingTLV(byte[] tlv) {
		Map<String, Pair<Integer, byte[]>> map = new HashMap<String, Pair<Integer, byte[]>>();
		int i = 0;
		while (i < tlv.length) {
			int start = i;
			if ((tlv[i++] & 0x1F) == 0x1F) {
				while ((tlv[i++] & 0x80) != 0) {
				}
			}
			byte[] tag = new byte[i - start];
			System.arraycopy(tlv, start, tag, 0, tag.length);
			int n = tlv[i++] & 0xFF;
			if (n > 0x80) {
				int count = n - 0x80;
				n = 0;
				for (int k = 0; k < count; k++) {
					n = (n << 8) | (tlv[i++] & 0xFF);
				}
			}
			if (i + n > tlv.length) {
				throw new IllegalArgumentException("TLV item " + StringUtil.byte2HexStr(tag)
						+ " runs past the end");
			}
			byte[] value = new byte[n];
			System.arraycopy(tlv, i, value, 0, n);
			i += n;
			map.put(StringUtil.byte2HexStr(tag), new Pair<Integer, byte[]>(n, value));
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
