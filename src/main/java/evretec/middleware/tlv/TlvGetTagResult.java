package evretec.middleware.tlv;

/**
 * A tag read from TLV data and the offset after it.
 */
class TlvGetTagResult {

	final int tag;
	final int nextOffset;

	TlvGetTagResult(int tag, int nextOffset) {
		this.tag = tag;
		this.nextOffset = nextOffset;
	}
}
