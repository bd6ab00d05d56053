/*
 * Does the reverse of AidParamConvert: it reads the fields of an EmvAid and queues them as
 * TlvUnits in a Tlv in a fixed order. packet() then encodes them into one byte array. The
 * constructor does all the building, so packet() only encodes what was queued there.
 */
package evretec.middleware.emvl2lib.emvl2convert;

import evretec.middleware.emvl2lib.EmvAid;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

public class AidParamPacket {
	private Tlv tlv = null;

	/**
	 * The AID, version, TACs, floor limit, threshold and DDOL are added without a null check, so
	 * the EmvAid must hold arrays for them. The contactless limits and the terminal fields are
	 * skipped when null.
	 */
	public AidParamPacket(EmvAid aid) {
		tlv = new Tlv();
		tlv.add(new TlvUnit(0x9F06, aid.getAid().length, aid
				.getAid()));
		// APP_SEL_IND
		byte[] APP_SEL_IND = { aid.getAppSelIndicator() };
		// Single-byte fields are wrapped in one-element arrays so they fit TlvUnit's byte[] value
		// with length 1.
		tlv.add(new TlvUnit(0xDF01, 1,
				APP_SEL_IND));
		// APP_VER_NUM
		tlv.add(new TlvUnit(0x9F09,
				aid.getAppVer().length, aid.getAppVer()));

		// TACDefault
		tlv.add(new TlvUnit(0xDF11, aid.getTacDefault().length,
				aid.getTacDefault()));
		// TACOnline
		tlv.add(new TlvUnit(0xDF12, aid.getTacOnline().length,
				aid.getTacOnline()));
		// TACDenial
		tlv.add(new TlvUnit(0xDF13, aid.getTacDenial().length,
				aid.getTacDenial()));
		// TERM_FLOOR_LIMIT
		tlv.add(new TlvUnit(0x9F1B, aid.getFloorLimit().length,
				aid.getFloorLimit()));
		// TERM_THESHOLD_VALUE
		tlv.add(new TlvUnit(0xDF15,
				aid.getThresholdValue().length, aid.getThresholdValue()));
		// ec_limit;
		if (aid.getEcLimit()!=null) {
			tlv.add(new TlvUnit(0x9F7B,
					aid.getEcLimit().length, aid.getEcLimit()));
		}
		// cl_limit_offline;
		if (aid.getClOfflineLimit()!= null) {
			tlv.add(new TlvUnit(0xDF19,
					aid.getClOfflineLimit().length, aid.getClOfflineLimit()));
		}
		// cl_Limit;
		if (aid.getClLimit()!= null) {
			tlv.add(new TlvUnit(0xDF20,
					aid.getClLimit().length, aid.getClLimit()));
		}
		// cl_CVM_limit;
		if (aid.getCvmLimit()!= null) {
			tlv.add(new TlvUnit(0xDF21,
					aid.getCvmLimit().length, aid.getCvmLimit()));
		}
		// terminal param
		// transcurrccode;
		if (aid.getTranscurrcode()!= null) {
			tlv.add(new TlvUnit(0x5F2A,
					aid.getTranscurrcode().length, aid.getTranscurrcode()));
		}
		// termcountrycode;
		if (aid.getTermcountrycode()!= null) {
			tlv.add(new TlvUnit(0x9F1A,
					aid.getTermcountrycode().length, aid.getTermcountrycode()));
		}
		// cap;
		if (aid.getCap()!= null) {
			tlv.add(new TlvUnit(0x9F33,
					aid.getCap().length, aid.getCap()));
		}
		// addcap;
		if (aid.getAddcap()!= null) {
			tlv.add(new TlvUnit(0x9F40,
					aid.getAddcap().length, aid.getAddcap()));
		}
		// termTTQ;
		if (aid.gettermTTQ()!= null) {
			tlv.add(new TlvUnit(0x9F66,
					aid.gettermTTQ().length, aid.gettermTTQ()));
		}
		// byteType;
		byte[] byteType = { aid.getType() };
		// 9F35 is always written as one byte, even when the type is 0.
		tlv.add(new TlvUnit(0x9F35, byteType.length, byteType));
		// thresholdvalue
		tlv.add(new TlvUnit(0xDF15,
				aid.getThresholdValue().length, aid.getThresholdValue()));
		// byMaxTargetPercent
		byte[] byMaxTargetPercent = { aid.getMaxTargetPercent() };
		tlv.add(new TlvUnit(0xDF16, 1,
				byMaxTargetPercent));
		// byTargetPercent;
		byte[] byTargetPercent = { aid.getTargetPerent() };
		tlv.add(new TlvUnit(0xDF17, 1, byTargetPercent));
		// DDOL
		tlv.add(new TlvUnit(0xDF14, aid.getDefaultDDOL().length,
				aid.getDefaultDDOL()));
		// online PIN support
		byte[] byIfSupportOnlinePin = { aid.getIsSupportOnlinePin() };
		// DF18 is always written, so reading this packet back through AidParamConvert keeps the
		// stored value instead of its default of 1.
		tlv.add(new TlvUnit(0xDF18, 1,
				byIfSupportOnlinePin));
	}

	/**
	 * Returns whatever Tlv.packet returns, which is null when any queued unit cannot be encoded.
	 */
	public byte[] packet() {
		return tlv.packet();
	}

}
