package com.evretec.smartposapi.systemupdate.tlv;

/**
 * 键值对
 * <p>In a TLV map: the value's length and the value's bytes.
 *
 * @param <K> the key's type
 * @param <V> the value's type
 */
public class Pair<K, V> {

	private final K key;
	private final V value;

	/**
	 * @param key the key
	 * @param value the value
	 */
	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	/** @return the key */
	public K getKey() {
		return key;
	}

	/** @return the value */
	public V getValue() {
		return value;
	}
}
