package evretec.middleware.tlv;

/**
 * One tag-length-value element.
 */
public class TlvUnit {

	private final int tag;
	private final int len;
	private final byte[] value;

	/**
	 * @param tag the tag, its bytes as one number, e.g. 0x9F02
	 * @param len the value's length
	 * @param value at least len bytes
	 */
	public TlvUnit(int tag, int len, byte[] value) {
		this.tag = tag;
		this.len = len;
		this.value = value;
	}

	/** @return the tag, e.g. 0x9F02 */
	public int getTag() {
		return tag;
	}

	/** @return the value's length */
	public int getLen() {
		return len;
	}

	/** @return the value */
	public byte[] getValue() {
		return value;
	}
}
