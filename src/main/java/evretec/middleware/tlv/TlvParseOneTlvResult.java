package evretec.middleware.tlv;

/**
 * One element parsed from TLV data and the offset after it.
 */
public class TlvParseOneTlvResult {

	/** The element. */
	public final TlvUnit tlvUnit;
	/** The offset of the next element. */
	public final int nextOffset;

	/**
	 * @param tlvUnit the element
	 * @param nextOffset the offset of the next element
	 */
	public TlvParseOneTlvResult(TlvUnit tlvUnit, int nextOffset) {
		this.tlvUnit = tlvUnit;
		this.nextOffset = nextOffset;
	}
}
