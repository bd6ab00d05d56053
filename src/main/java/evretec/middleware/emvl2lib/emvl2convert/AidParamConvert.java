/*
 * Turns a TLV-encoded AID parameter record into an EmvAid. AidParamConvertEx parses the bytes once
 * into a Tlv, builds the EmvAid from the AID, selection indicator and version tags, then passes
 * the same Tlv to four private helpers that look up further tags and hand them to the matching
 * EmvAid setters. After the helpers it sets DDOL and online PIN support. Most tags that are not
 * found go on as null, or as 0 for single-byte fields.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import evretec.middleware.emvl2lib.EmvAid;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;
import com.evretec.utils.StringUtil;

public class AidParamConvert {
	/**
	 * Created anew by every AidParamConvertEx call, so a second call replaces the earlier EmvAid.
	 */
	private EmvAid aid = null;

	/**
	 * Decodes the hex text with StringUtil.hexStr2Bytes, then parses exactly as the byte[]
	 * constructor does.
	 */
	public AidParamConvert(String hexAidData) {
		byte[] resData = StringUtil.hexStr2Bytes(hexAidData);
		AidParamConvertEx(resData);
	}

	public AidParamConvert(byte[] data) {
		AidParamConvertEx(data);
	}

	public EmvAid getData() {
		return aid;
	}

	private void setLimit(Tlv tlv) {

		byte[] floor_limit = null;
		byte[] ec_limit = null;
		byte[] cl_limit_offline = null;
		byte[] cl_limit = null;
		byte[] cl_limit_cvm = null;
		// floor limit
		TlvUnit unit = tlv.find(0x9F1B);
		if (unit != null) {
			floor_limit = unit.getValue();
		}
		// ec limit
		unit = tlv.find(0x9F7B);
		if (unit != null) {
			ec_limit = unit.getValue();
		}
		unit = tlv.find(0xDF19);
		if (unit != null) {
			cl_limit_offline = unit.getValue();
		}
		unit = tlv.find(0xDF20);
		if (unit != null) {
			cl_limit = unit.getValue();
		}
		unit = tlv.find(0xDF21);
		if (unit != null) {
			cl_limit_cvm = unit.getValue();
		}

		// cl_limit (DF20) is passed before cl_limit_offline (DF19), unlike the lookup order above,
		// so keep this order in line with the setter's parameters.
		aid.setLimit(floor_limit, ec_limit, cl_limit, cl_limit_offline,
				cl_limit_cvm);
	}

	private void setTac(Tlv tlv) {
		// TAC

		byte[] tac_default = null;
		byte[] tac_online = null;
		byte[] tac_denial = null;
		// TAC default
		TlvUnit unit_tac_default = tlv.find(0xDF11);
		if (unit_tac_default != null) {
			tac_default = unit_tac_default.getValue();
		}
		// TAC online
		unit_tac_default = tlv.find(0xDF12);
		if (unit_tac_default != null) {
			tac_online = unit_tac_default.getValue();
		}
		// TAC denial
		unit_tac_default = tlv.find(0xDF13);
		if (unit_tac_default != null) {
			tac_denial = unit_tac_default.getValue();
		}

		aid.setTac(tac_default, tac_online, tac_denial);
	}

	/**
	 * The threshold (DF15) is passed as raw bytes, but each percentage keeps only its first value
	 * byte and stays 0 when its tag is missing or empty; e.g. DF16 with value 32 00 gives
	 * byMaxTargetPercent 0x32.
	 */
	private void setRandomTransactionParam(Tlv tlv) {
		byte[] byTheshold_data = null;
		byte[] byMaxTargetPercent_data = null;
		byte[] byTargetPercent_data = null;

		byte byMaxTargetPercent = 0;
		byte byTargetPercent = 0;

		TlvUnit unit = tlv
				.find(0xDF15);
		if (unit != null) {
			byTheshold_data = unit.getValue();
		}
		unit = tlv
				.find(0xDF16);
		if (unit != null) {
			byMaxTargetPercent_data = unit.getValue();
		}
		unit = tlv.find(0xDF17);
		if (unit != null) {
			byTargetPercent_data = unit.getValue();
		}

		if ((byMaxTargetPercent_data != null) && (byMaxTargetPercent_data.length >= 1)) {
			byMaxTargetPercent = byMaxTargetPercent_data[0];
		}
		if ((byTargetPercent_data != null) && (byTargetPercent_data.length >= 1)) {
			byTargetPercent = byTargetPercent_data[0];
		}

		aid.setRandomTransactionParam(byTheshold_data, byMaxTargetPercent,
				byTargetPercent);
	}

	private void setTermAbilities(Tlv tlv) {
		byte[] transCurrencyCode_data = null;
		byte[] termCountryCode_data = null;
		byte[] byCap_data = null;
		byte[] byAddCap_data = null;
		byte byType_data_case = 0;
		byte[] termTTQ = null;

		TlvUnit unit = tlv
				.find(0x5F2A);
		if (unit != null) {
			transCurrencyCode_data = unit.getValue();
		}
		unit = tlv
				.find(0x9F1A);
		if (unit != null) {
			termCountryCode_data = unit.getValue();
		}
		unit = tlv.find(0x9F33);
		if (unit != null) {
			byCap_data = unit.getValue();
		}
		unit = tlv.find(0x9F40);
		if (unit != null) {
			byAddCap_data = unit.getValue();
		}
		unit = tlv.find(0x9F35);
		// Terminal type is a single byte: the first value byte is used, and 0 is kept when 9F35 is
		// missing or has length 0.
		if ((unit != null) && (unit.getLen() >= 1)) {
			byType_data_case = unit.getValue()[0];
		}
		unit = tlv
				.find(0x9F66);
		if (unit != null) {
			termTTQ = unit.getValue();
		}

		aid.setTermAbilities(transCurrencyCode_data, termCountryCode_data,
				byCap_data, byAddCap_data, byType_data_case, termTTQ);
	}

	/**
	 * aid is built before the helpers run because each helper calls a setter on it and would fail
	 * on a null field.
	 */
	public void AidParamConvertEx(byte[] data) {

		byte[] AID_0 = null;
		byte APP_SEL_IND = 0;
		byte[] APP_VER_NUM = null;

		byte[] byTACDefault = new byte[6];

		byTACDefault[0] = 0;
		byTACDefault[1] = 0;
		byTACDefault[2] = 0;
		byTACDefault[3] = 0x10;
		byTACDefault[4] = 0;
		byTACDefault[5] = 0;

		byte[] byIfSupportOnlinePin;

		Tlv tlv = new Tlv();
		// Parsing stops at the first malformed element, so tags after it count as absent; if a tag
		// appears twice, find returns the first.
		tlv.parse(data);

		// AID
		TlvUnit unit_aid = tlv.find(0x9F06);
		if (unit_aid != null) {
			AID_0 = unit_aid.getValue();
		}
		// APP_SEL_IND
		unit_aid = tlv.find(0xDF01);
		if ((unit_aid != null) && (unit_aid.getLen() >= 1)) {
			APP_SEL_IND = unit_aid.getValue()[0];
		}
		// APP_VER_NUM
		unit_aid = tlv
				.find(0x9F09);// TERM_APP_VER
		if (unit_aid != null) {
			APP_VER_NUM = unit_aid.getValue();
		}

		aid = new EmvAid(AID_0, APP_SEL_IND, APP_VER_NUM);

		// TERM_FLOOR_LIMIT
		setLimit(tlv);
		setTac(tlv);
		setRandomTransactionParam(tlv);
		setTermAbilities(tlv);

		// setDDOL is called only when DF14 is present, so otherwise EmvAid keeps what its
		// constructor set.
		unit_aid = tlv.find(0xDF14);
		if (unit_aid != null) {
			aid.setDDOL(unit_aid.getValue());
		}
		unit_aid = tlv.find(0xDF18);
		// When DF18 is missing or empty, online PIN support defaults to 1; otherwise only the
		// first value byte is used.
		if ((unit_aid != null) && (unit_aid.getLen() >= 1)) {
			byIfSupportOnlinePin = unit_aid.getValue();
		} else {
			byIfSupportOnlinePin = new byte[1];
			byIfSupportOnlinePin[0] = 1;
		}
		aid.setIsSupportOnlinePin(byIfSupportOnlinePin[0]);

	}
}
