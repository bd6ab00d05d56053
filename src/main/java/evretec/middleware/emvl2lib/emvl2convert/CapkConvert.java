package evretec.middleware.emvl2lib.emvl2convert;

import com.evretec.utils.StringUtil;

import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

/**
 * Builds an EmvCapk from a TLV blob of CA public key parameters: 9F06 RID, 9F22 index, DF05
 * expiry date, DF06 hash algorithm indicator, DF07 public key algorithm indicator, DF02 modulus,
 * DF04 exponent, DF03 checksum.
 */
public class CapkConvert {
	private EmvCapk capk = null;

	/**
	 * Decodes the hex text to bytes and parses it; with a repeated tag the first one counts.
	 */
	public CapkConvert(String hexCapkData) {
		Tlv tlv = new Tlv();
		tlv.parse(StringUtil.hexStr2Bytes(hexCapkData));
		byte[] rid = value(tlv, 0x9F06);
		byte[] index = value(tlv, 0x9F22);
		byte[] modulus = value(tlv, 0xDF02);
		if (rid == null || index == null || index.length < 1 || modulus == null) {
			return;
		}
		capk = new EmvCapk(rid, index[0], value(tlv, 0xDF05), first(value(tlv, 0xDF06)),
				first(value(tlv, 0xDF07)), modulus, value(tlv, 0xDF04), value(tlv, 0xDF03));
	}

	/**
	 * @return the key, or null when the RID, the index or the modulus is missing
	 */
	public EmvCapk getCapk() {
		return capk;
	}

	private static byte[] value(Tlv tlv, int tag) {
		TlvUnit unit = tlv.find(tag);
		return unit == null ? null : unit.getValue();
	}

	private static byte first(byte[] b) {
		return b == null || b.length < 1 ? 0 : b[0];
	}
}
