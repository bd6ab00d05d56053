package evretec.middleware.emvl2lib.emvl2convert;

import evretec.middleware.emvl2lib.EmvCapk;
import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

/**
 * Encodes an EmvCapk as a TLV blob with the tags CapkConvert reads; fields the key lacks are left
 * out.
 */
public class CapkPacket {
	private Tlv tlv = null;

	/**
	 * @param capk the key
	 */
	public CapkPacket(EmvCapk capk) {
		tlv = new Tlv();
		add(0x9F06, capk.getRid());
		add(0x9F22, new byte[]{capk.getIndex()});
		add(0xDF05, capk.getExpDate());
		add(0xDF06, new byte[]{capk.getHashInd()});
		add(0xDF07, new byte[]{capk.getArithInd()});
		add(0xDF02, capk.getModulus());
		add(0xDF04, capk.getExponent());
		add(0xDF03, capk.getCheckSum());
	}

	private void add(int tag, byte[] value) {
		if (value != null) {
			tlv.add(new TlvUnit(tag, value.length, value));
		}
	}

	/**
	 * @return the TLV blob
	 */
	public byte[] packet() {
		return tlv.packet();
	}
}
