/*
 * Holds a list of TlvUnits and converts between that list and BER-TLV style bytes. parse fills the
 * list by calling parseOneTlv repeatedly; parseOneTlv chains getTag and getLen and copies the
 * value. find searches the list, add appends to it, and packet turns it back into bytes: it sizes
 * the output with getTagSize and getLenSize, then writes each element through packetTag, packetLen
 * and packetValue. The list is the only state shared by these methods; parse clears it first,
 * while add keeps what is already there.
 */
package evretec.middleware.tlv;

import java.util.ArrayList;
import java.util.List;

public class Tlv {

	/**
	 * Kept in parse or add order; duplicate tags are allowed and find returns the earliest.
	 */
	private List<TlvUnit> list = new ArrayList<TlvUnit>();

	static final byte TLV_TAG_HAS_SECOND_BYTE_MASK = (byte) 0x1F;
	static final byte TLV_TAG_HAS_NEXT_BYTE_MASK = (byte) 0x80;
	static final byte TLV_LEN_MUTI_BYTE_MASK = (byte) 0x80;

	/**
	 * Reads one tag at offset. If the low five bits of the first byte are all set, more bytes
	 * follow: each byte with the high bit set continues the tag and the first byte without it ends
	 * it. Example: 9F 1B gives 0x9F, then 0x1B has no high bit, so the tag is 0x9F1B and
	 * nextOffset is offset + 2. Returns null for an offset outside data or a tag cut off by the
	 * end.
	 */
	private static TlvGetTagResult getTag(byte[] data, int offset) {
		int index = offset;
		int tag = 0;

		if ((index < 0) || (index >= data.length)) {
			return null;
		}
		if ((data[index] & TLV_TAG_HAS_SECOND_BYTE_MASK) == TLV_TAG_HAS_SECOND_BYTE_MASK) {
			tag = (data[index++] & 0xFF);
			while ((index < data.length)
					&& ((data[index] & TLV_TAG_HAS_NEXT_BYTE_MASK) == TLV_TAG_HAS_NEXT_BYTE_MASK)) {
				tag = (tag << 8) | (data[index++] & 0xFF);
			}
			if (index >= data.length) {
				return null;
			}
			tag = (tag << 8) | (data[index] & 0xFF);
		} else {
			tag = data[index] & 0xFF;
		}
		return new TlvGetTagResult(tag, index + 1);
	}

	/**
	 * Reads tags back to back from offset 0 with nothing skipped between them, stopping at the end
	 * of data or at the first tag getTag cannot finish.
	 */
	public static List<Integer> getAllTag(byte[] data) {
		List<Integer> result = new ArrayList<Integer>();
		TlvGetTagResult tmp = new TlvGetTagResult(0, 0);
		while (tmp.nextOffset < data.length) {
			tmp = getTag(data, tmp.nextOffset);
			if (tmp == null) {
				break;
			}
			result.add(tmp.tag);
		}

		return result;
	}

	/**
	 * Short form: a first byte below 0x80 is the length itself. Long form: its low seven bits give
	 * the count n of length bytes that follow. Example: 81 C8 gives n = 1, len 200 and nextOffset
	 * offset + 2. Four bytes read big-endian can give a negative int, which parseOneTlv rejects.
	 */
	private TlvGetLenResult getLen(byte[] data, int offset) {
		int index;
		int len;
		if ((offset < 0) || (offset >= data.length)) {
			return null;
		}
		if ((data[offset] & TLV_LEN_MUTI_BYTE_MASK) == 0) {
			len = data[offset] & 0xFF;
			index = offset + 1;
		} else {
			index = offset + 1;
			int n = data[offset] & 0x7F;
			len = 0;
			// at most 4 length bytes are read, but all n are skipped
			for (int i = 0; (i < n) && (index - offset <= 4) && (index < data.length); i++) {
				len = (len << 8) | (data[index++] & 0xFF);
			}
			index = offset + n + 1;
		}

		return new TlvGetLenResult(len, index);
	}

	private byte[] tagToBytes(int tag) {
		int nbytes;
		if ((tag & 0xFF000000) != 0) {
			nbytes = 4;
		} else if ((tag & 0x00FF0000) != 0) {
			nbytes = 3;
		} else if ((tag & 0x0000FF00) != 0) {
			nbytes = 2;
		} else {
			nbytes = 1;
		}
		byte[] result = new byte[nbytes];
		for (int i = 0; i < nbytes; i++) {
			result[nbytes - i - 1] = (byte) ((tag >> (i * 8)) & 0xFF);
		}
		return result;
	}

	private byte[] lenToBytes(int len) {
		byte[] result = null;
		if (len >= 0) {
			if (len < 128) {
				result = new byte[1];
				result[0] = (byte) (len & 0x7F);
			} else if (len < 256) {
				result = new byte[2];
				result[0] = (byte) 0x81;
				result[1] = (byte) (len & 0xFF);
			} else if (len < 65536) {
				result = new byte[3];
				result[0] = (byte) 0x82;
				result[1] = (byte) ((len >> 8) & 0xFF);
				result[2] = (byte) (len & 0xFF);
			} else if (len < 16777216) {
				result = new byte[4];
				result[0] = (byte) 0x83;
				result[1] = (byte) ((len >> 16) & 0xFF);
				result[2] = (byte) ((len >> 8) & 0xFF);
				result[3] = (byte) (len & 0xFF);
			}
		}
		return result;
	}

	/**
	 * Returns null when the tag or length cannot be read or the value would run past the end of
	 * data; otherwise the value is copied into a new array, so the unit does not share data's
	 * storage.
	 */
	public TlvParseOneTlvResult parseOneTlv(byte[] data, int offset) {
		TlvParseOneTlvResult result = null;

		int index = offset;

		TlvGetTagResult tagres;
		TlvGetLenResult lenres;

		tagres = getTag(data, index);

		if (tagres != null) {
			lenres = getLen(data, tagres.nextOffset);
			if (lenres != null) {
				index = lenres.nextOffset;
				if ((lenres.len >= 0) && (lenres.len <= data.length - index)) {
					byte[] temp = new byte[lenres.len];

					for (int i = 0; i < lenres.len; i++) {
						temp[i] = data[index + i];
					}
					index += lenres.len;

					TlvUnit unit = new TlvUnit(tagres.tag, lenres.len, temp);
					result = new TlvParseOneTlvResult(unit, index);
				}
			}
		}

		return result;
	}

	/**
	 * Units parsed before a malformed element stay in the list and the rest of data is ignored.
	 * The result is 0 in every case, so it cannot show whether parsing stopped early.
	 */
	public int parse(byte[] data) {
		int index = 0;

		list.clear();

		while (index < data.length) {
			TlvParseOneTlvResult temp = parseOneTlv(data, index);

			if (temp == null) {
				break;
			}
			list.add(temp.tlvUnit);
			index = temp.nextOffset;
		}

		return 0;
	}

	/**
	 * Linear search returning the first unit with this tag, or null.
	 */
	public TlvUnit find(int tag) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getTag() == tag)
				return list.get(i);// 需要遍历
		}
		return null;
	}

	public int add(TlvUnit unit) {
		list.add(unit);
		return 0;// 结束返回0
	}

	/**
	 * Counts bytes from the highest nonzero byte down, e.g. 0x9F1B gives 2 and 0x5A gives 1; tag 0
	 * gives 0, so it is packed with no tag bytes.
	 */
	private int getTagSize(int tag) {
		int tag_mask[] = { 0xFF000000, 0x00FF0000, 0x0000FF00, 0x000000FF };
		int i = 0;
		while (i < tag_mask.length) {
			if ((tag_mask[i] & tag) != 0) {
				break;
			}
			i++;
		}
		return tag_mask.length - i;// 需要的长度
	}

	/**
	 * Below 128 gives 1 byte, below 256 gives 2 (0x81 prefix), below 65536 gives 3 (0x82),
	 * anything larger gives 4, and a negative length gives -1.
	 */
	private int getLenSize(int len) {
		int length = 0;
		if (len < 0) {
			length = -1;// 出错
		} else if (len < 128) {
			length = 1;
		} else if (len < 256) {
			length = 2;
		} else if (len < 65536) {
			length = 3;
		} else {
			length = 4;
		}
		return length;// 需要的长度
	}

	/**
	 * Writes the tag big-endian in getTagSize bytes and returns the offset after it, or -1 if it
	 * would not fit in res.
	 */
	private int packetTag(int tag, byte[] res, int offset) {
		int len = getTagSize(tag);
		int next;

		if (res.length < offset + len) {
			next = -1;
		} else {
			int i = 0;
			while (i < len) {
				res[i + offset] = (byte) ((tag >> ((len - i - 1) * 8)) & 0xFF);
				i++;
			}
			next = offset + len;
		}
		return next;
	}

	/**
	 * Returns -1 for a negative length or when the encoding would not fit from offset, else the
	 * offset after the length bytes; e.g. 200 is written as 81 C8.
	 */
	private int packetLen(int len, byte[] res, int offset) {
		int size = getLenSize(len);
		int next;

		if ((size < 0) || (res.length < offset + size)) {
			next = -1;
		} else {
			if (len < 128) {
				res[offset] = (byte) (len & 0x7F);
				next = offset + 1;
			} else if (len < 256) {
				res[offset] = (byte) (0x81);
				res[offset + 1] = (byte) (len & 0xFF);
				next = offset + 2;
			} else if (len < 65536) {
				res[offset] = (byte) (0x82);
				res[offset + 1] = (byte) ((len >> 8) & 0xFF);
				res[offset + 2] = (byte) (len & 0xFF);
				next = offset + 3;
			} else if (len < 16777216) {
				res[offset] = (byte) (0x83);
				res[offset + 1] = (byte) ((len >> 16) & 0xFF);
				res[offset + 2] = (byte) ((len >> 8) & 0xFF);
				res[offset + 3] = (byte) (len & 0xFF);
				next = offset + 4;
			} else {
				res[offset] = (byte) (0x84);
				res[offset + 1] = (byte) ((len >> 24) & 0xFF);
				res[offset + 2] = (byte) ((len >> 16) & 0xFF);
				res[offset + 3] = (byte) ((len >> 8) & 0xFF);
				res[offset + 4] = (byte) (len & 0xFF);
				next = offset + 5;
			}
		}
		return next;
	}

	/**
	 * Copies the first len bytes of value, so value must hold at least len bytes.
	 */
	private int packetValue(byte[] value, int len, byte[] res, int offset) {
		int next;
		if (res.length < offset + len) {
			next = -1;
		} else {
			int i = 0;
			while (i < len) {
				res[offset + i] = value[i];
				i++;
			}
			next = offset + len;
		}
		return next;
	}

	/**
	 * Two passes: the first sums tag, length and value sizes to allocate res at exactly that size,
	 * the second writes each unit in list order. Any -1 from a helper discards the whole result
	 * and returns null.
	 */
	public byte[] packet() {
		int offset = 0;
		int i = 0;
		int tag;
		int len;
		byte[] value;

		// 计算总长度
		for (i = 0; i < list.size(); i++) {
			tag = list.get(i).getTag();
			len = list.get(i).getLen();
			offset += getTagSize(tag) + getLenSize(len) + len;
		}

		byte[] res = new byte[offset];
		offset = 0;

		for (i = 0; i < list.size(); i++) {
			tag = list.get(i).getTag();
			len = list.get(i).getLen();
			value = list.get(i).getValue();

			int out_tag_offset = packetTag(tag, res, offset);
			if (out_tag_offset < 0) {
				res = null;// 数据出错把整个包对象置空
				break;
			}

			int out_len_offset = packetLen(len, res, out_tag_offset);
			if (out_len_offset < 0) {
				res = null;
				break;
			}

			offset = packetValue(value, len, res, out_len_offset);
			if (offset < 0) {
				res = null;
				break;
			}
		}

		return res;
	}

}
