/*
 * Gives immutable maps the Map contract for equality, hashing and text by walking entrySet, and
 * makes each Map mutator throw UnsupportedOperationException.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.immutables.ImmutableMap;

/**
 * Common behaviour of {@link ImmutableMap} implementations: the mutators throw, equality and
 * hashing follow the {@link Map} contract.
 */
public abstract class MapBase<K, V> implements ImmutableMap<K, V> {

	@Override
	@Deprecated
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public V put(final K key, final V value) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public void putAll(final Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public V remove(final Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Map)) {
			return false;
		}
		final Map<?, ?> other = (Map<?, ?>) obj;
		if (other.size() != size()) {
			return false;
		}
		for (final Map.Entry<K, V> e : entrySet()) {
			// A null value needs the containsKey check, because other.get returns null both for a
			// missing key and for a key mapped to null. Without it, {a=null} and {b=null} would
			// compare equal; with it, the missing key a makes the method return false.
			if (!Objects.equals(e.getValue(), other.get(e.getKey()))
					|| e.getValue() == null && !other.containsKey(e.getKey())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (final Map.Entry<K, V> e : entrySet()) {
			// Sums each entry's key hash XOR value hash, with null counting as 0, so the result
			// does not depend on iteration order.
			h += Objects.hashCode(e.getKey()) ^ Objects.hashCode(e.getValue());
		}
		return h;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("{");
		for (final Map.Entry<K, V> e : entrySet()) {
			// A length above 1 means an entry already follows the opening brace, so the separator
			// goes only between entries.
			if (b.length() > 1) {
				b.append(", ");
			}
			b.append(e.getKey()).append('=').append(e.getValue());
		}
		return b.append('}').toString();
	}
}
