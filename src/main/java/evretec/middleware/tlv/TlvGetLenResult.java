package evretec.middleware.tlv;

/**
 * A length read from TLV data and the offset after it.
 */
class TlvGetLenResult {

	final int len;
	final int nextOffset;

	TlvGetLenResult(int len, int nextOffset) {
		this.len = len;
		this.nextOffset = nextOffset;
	}
}
