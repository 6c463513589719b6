/*
 * Immutable map entry with a cached hash. newInstance reuses an existing EntryImpl or copies the
 * key and value of any other entry. An entry equals any Map.Entry with an equal key and value.
 * Ordering compares keys first, then values.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.Unsupported;

class EntryImpl<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> implements ImmutableMap.ImmutableEntry<K, V>, Comparable<Map.Entry<K, V>> {

	/**
	 * Generated SVUID
	 */
	private static final long serialVersionUID = -3178658328285657945L;

	/**
	 * Transient, so it reads 0 after deserialization, and hashCode() then recomputes the hash. A
	 * real hash of 0 is also recomputed on each call, giving the same result.
	 */
	private final transient int hashCode;

	private EntryImpl(K key, V value) {
		super(key, value);
		// Follows the Map.Entry hash contract (key hash XOR value hash).
		this.hashCode = Objects.hashCode(key) ^ Objects.hashCode(value);
	}

	/**
	 * Casts key and value to Comparable, so a key that is not Comparable, or a value that is not
	 * Comparable when keys tie, throws ClassCastException. Example: (a,2) against (a,5) ties on
	 * the key, so the value comparison gives a negative result.
	 */
	@Override
	public int compareTo(Map.Entry<K, V> o) {
		final Comparable<K> key = (Comparable<K>) getKey();
		int diff = key.compareTo(o.getKey());
		if (diff == 0) {
			final Comparable<V> value = (Comparable<V>) getValue();
			diff = value.compareTo(o.getValue());
		}
		return diff;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof Map.Entry) {
			@SuppressWarnings("unchecked")
			final Map.Entry<K, V> other = (Map.Entry<K, V>) obj;
			return equals(other);
		}
		return false;
	}

	public boolean equals(Map.Entry<K, V> obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Between two EntryImpl instances the cached hashes are compared first, which can reject
		// an unequal pair before any key or value equals call.
		if (obj instanceof EntryImpl) {
			@SuppressWarnings("unchecked")
			final EntryImpl<K, V> other = (EntryImpl<K, V>) obj;
			return hashCode() == other.hashCode() && Objects.equals(getKey(), other.getKey()) && Objects.equals(getValue(), other.getValue());
		}
		return Objects.equals(getKey(), obj.getKey()) && Objects.equals(getValue(), obj.getValue());
	}

	@Override
	public int hashCode() {
		return hashCode != 0 ? hashCode : Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
	}

	@Override
	public V setValue(V value) throws UnsupportedOperationException {
		Unsupported.unsupported();
		return null;
	}

	/**
	 * Hands back the same instance when given an EntryImpl; any other entry is copied by key and
	 * value.
	 */
	static <K, V> EntryImpl<K, V> newInstance(Map.Entry<K, V> target) {
		if (target instanceof EntryImpl) {
			return (EntryImpl<K, V>) target;
		}
		return newInstance(target.getKey(), target.getValue());
	}

	static <K, V> EntryImpl<K, V> newInstance(K key, V value) {
		return new EntryImpl<K, V>(key, value);
	}

}
