package com.evretec.smartposapi.systemupdate.tlv;

/**
 * 二进制值标签
 * <p>A tag whose value is its bytes as they are (byte[]; text as its bytes, see
 * BytesUtil.getBytes).
 *
 * @param <T> byte[]
 */
public class TagBinaryValue<T> extends Tlv<T> {

	@Override
	protected byte[] toBytes(T value) {
		return (byte[]) value;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T fromBytes(byte[] bytes) {
		return (T) bytes;
	}
}
