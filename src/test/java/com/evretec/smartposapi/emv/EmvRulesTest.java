/*
 * Checks the pure conversions under the EMV code, with no device or Robolectric. AID and CAPK
 * parameter TLV strings go through the emvl2convert converters and packets and back. Tlv and
 * TlvUtil parse and build BER-TLV, including multi-byte tags and long lengths. CommonUtil turns
 * amounts in cents into yuan strings.
 */
package com.evretec.smartposapi.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evretec.utils.CommonUtil;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import evretec.middleware.emvl2lib.emvl2convert.AidParamConvert;
import evretec.middleware.emvl2lib.emvl2convert.AidParamPacket;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkPacket;
import evretec.middleware.tlv.Tlv;

import org.junit.Test;

/**
 * The rules the EMV jobs rest on: AID and CAPK parameters to and from TLV, TLV parsing and
 * packing, amounts.
 */
public class EmvRulesTest {

	/**
	 * Turns an AID TLV string into the converter's data, packs it again and maps tag to value, so
	 * fields can be compared one by one.
	 */
	private static Map<String, String> aid(String tlv) {
		return TlvUtil.tlvToMap(new AidParamPacket(new AidParamConvert(tlv).getData()).packet());
	}

	@Test
	public void aidAndCapkParametersRoundTrip() {
		Map<String, String> in = TlvUtil.tlvToMap(EmvTest.DEBIT + "9F7B060000001000005F2A0201569F3303E0E1C89F350122");
		Map<String, String> out = aid(EmvTest.DEBIT + "9F7B060000001000005F2A0201569F3303E0E1C89F350122");
		// Every input tag must come back with the same value; any extra tags the packet adds are
		// not checked here.
		for (Map.Entry<String, String> e : in.entrySet()) {
			assertEquals(e.getKey(), e.getValue(), out.get(e.getKey()));
		}
		// absent fields: action codes, limits and DDOL come back empty, the online PIN flag 01,
		// optional limits not at all; only the first byte of 9F35, DF16 and DF17 counts
		out = aid("9F0605A000000333" + "9F35022233" + "DF16026364");
		assertEquals("", out.get("DF11"));
		assertEquals("", out.get("DF14"));
		assertEquals("01", out.get("DF18"));
		assertNull(out.get("9F7B"));
		assertEquals("22", out.get("9F35"));
		assertEquals("63", out.get("DF16"));
		assertEquals("00", out.get("DF17"));

		// A full CAPK round-trips exactly, while one holding only RID and index yields null.
		assertEquals(TlvUtil.tlvToMap(EmvTest.CAPK), TlvUtil.tlvToMap(new CapkPacket(new CapkConvert(EmvTest.CAPK).getCapk()).packet()));
		assertNull(new CapkConvert("9F0605A0000003339F220108").getCapk());
	}

	@Test
	public void tlvParsingAndPacking() {
		byte[] long200 = new byte[200];
		Arrays.fill(long200, (byte) 0x55);
		Tlv tlv = new Tlv();
		// DF02 uses the long length 81 C8 for 200 bytes, and the final 5A claims two bytes but
		// only one follows.
		tlv.parse(StringUtil.hexStr2Bytes("9F1B0400001388" + "DF0281C8" + StringUtil.byte2HexStr(long200) + "5A02" + "12" ));
		assertEquals(4, tlv.find(0x9F1B).getLen());
		assertEquals(200, tlv.find(0xDF02).getLen());
		assertNull(tlv.find(0x5A)); // truncated: dropped, the elements before it kept
		// getAllTag splits concatenated tags by the BER rule that a first byte with its low five
		// bits all set (9F, 5F, DF) continues into a second byte, giving 9F02, 5A, 5F34, DF31 and
		// 71.
		assertEquals(Arrays.asList(0x9F02, 0x5A, 0x5F34, 0xDF31, 0x71), Tlv.getAllTag(StringUtil.hexStr2Bytes("9F025A5F34DF3171")));

		// Lower-case hex input gives upper-case keys.
		Map<String, String> m = TlvUtil.tlvToMap("9f020600000000100082021C00");
		assertEquals("000000001000", m.get("9F02"));
		assertEquals("1C00", m.get("82"));
		Map<String, String> big = new LinkedHashMap<String, String>();
		big.put("DF02", StringUtil.byte2HexStr(long200));
		big.put("5F34", "01");
		// Lengths take the short or long form by size: 200 bytes become 81 C8 and 300 bytes 82 01
		// 2C, and LinkedHashMap keeps the tags in insertion order.
		assertEquals("DF0281C8" + StringUtil.byte2HexStr(long200) + "5F340101", TlvUtil.mapToTlvStr(big));
		big.put("DF02", StringUtil.byte2HexStr(new byte[300]));
		assertEquals("DF0282012C", TlvUtil.mapToTlvStr(big).substring(0, 10));
		// Packing to bytes and parsing back gives an equal map.
		assertEquals(big, TlvUtil.tlvToMap(TlvUtil.mapToTlv(big)));
	}

	@Test
	public void amountsInCentsBecomeYuan() {
		// The last two digits are the fraction: 000000001000 gives 10.00, a lone 5 is padded to
		// 0.05, and null passes through.
		assertEquals("10.00", CommonUtil.unformatAmount("000000001000"));
		assertEquals("0.05", CommonUtil.unformatAmount("5"));
		assertNull(CommonUtil.unformatAmount(null));
	}
}
