package com.evretec.smartposapi.systemupdate.tlv;

/**
 * 数值标签
 * <p>A tag whose value is a whole number, sent as 4 bytes, most significant first; read back
 * (from any length up to 8 bytes) as a Long.
 *
 * @param <T> a Number to put; Long when read
 */
public class TagHexValue<T> extends Tlv<T> {

	@Override
	protected byte[] toBytes(T value) {
		long n = ((Number) value).longValue();
		return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T fromBytes(byte[] bytes) {
		long n = 0;
		for (byte b : bytes) {
			n = (n << 8) | (b & 0xFF);
		}
		return (T) Long.valueOf(n);
	}
}
