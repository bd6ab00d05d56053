package com.evretec.smartposapi.systemupdate.tlv;

import java.util.Map;

/**
 * 标签-值
 * <p>A tag (hex, e.g. "9F30") and a value, written into or read from a TLV map (tag to
 * Pair(length, value bytes), see TlvUtil). The subclasses say how the value is held as bytes. The
 * setters return this, so one object can put several tags in turn.
 *
 * @param <T> the value's type
 */
public abstract class Tlv<T> {

	private String tag;
	private T value;

	/**
	 * @param tag the tag, as hex
	 * @return this
	 */
	public Tlv<T> setTag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * @param value the value
	 * @return this
	 */
	public Tlv<T> setValue(T value) {
		this.value = value;
		return this;
	}

	/**
	 * Puts the tag with the value into the map.
	 *
	 * @param map tag to Pair(length, value bytes)
	 */
	public void put(Map<String, Pair<Integer, byte[]>> map) {
		byte[] bytes = toBytes(value);
		map.put(tag, new Pair<Integer, byte[]>(bytes.length, bytes));
	}

	/**
	 * @param map tag to Pair(length, value bytes)
	 * @return the tag's value in the map, or null when the map lacks the tag
	 */
	public T getValue(Map<String, Pair<Integer, byte[]>> map) {
		Pair<Integer, byte[]> p = map.get(tag);
		return p == null ? null : fromBytes(p.getValue());
	}

	/** @return the value's bytes */
	protected abstract byte[] toBytes(T value);

	/** @return the value that the bytes hold */
	protected abstract T fromBytes(byte[] bytes);
}
