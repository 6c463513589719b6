/*
 * Serves reads directly from the map it is given, without copying it, and reports the ordering and
 * comparator it was built with. entrySet, keySet and values each build new immutable copies on
 * every call. modify returns a MapBuilder seeded with the same entries, ordering and comparator.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * An {@link oracle.dbtools.common.immutables.ImmutableMap} over a map nobody else holds.
 */
final class MapImpl<K, V> extends MapBase<K, V> {

	MapImpl(final Map<K, V> map, final Ordering ordering, final Comparator<? super K> comparator) {
		this.map = map;
		this.ordering = ordering;
		this.comparator = comparator;
	}

	@Override
	public Comparator<? super K> comparator() {
		return comparator;
	}

	@Override
	public boolean containsKey(final Object key) {
		try {
			return map.containsKey(key);
		} catch (final ClassCastException | NullPointerException e) {
			return false;
		}
	}

	@Override
	public boolean containsValue(final Object value) {
		return map.containsValue(value);
	}

	@Override
	public ImmutableSet<Map.Entry<K, V>> entrySet() {
		final Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (final Map.Entry<K, V> e : map.entrySet()) {
			// Each entry is rebuilt from its key and value, and INSERTION ordering on the result
			// keeps the backing map's own iteration order, sorted or not.
			entries.add(EntryImpl.newInstance(e.getKey(), e.getValue()));
		}
		return new SetImpl<Map.Entry<K, V>>(entries, Ordering.INSERTION, null);
	}

	@Override
	public V get(final Object key) {
		try {
			return map.get(key);
		} catch (final ClassCastException | NullPointerException e) {
			return null;
		}
	}

	@Override
	public ImmutableSet<K> keySet() {
		// The key set is rebuilt with the same ordering and comparator, so a SORTED map yields a
		// sorted key set.
		return SetImpl.of(map.keySet(), ordering, comparator);
	}

	@Override
	public Builder<K, V> modify() {
		return MapBuilder.<K, V> newInstance(size(), ordering, comparator).add(map);
	}

	@Override
	public Ordering ordering() {
		return ordering;
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public ImmutableCollection<V> values() {
		// Copying into a list keeps duplicate values and the map's iteration order.
		return new ListImpl<V>(map.values());
	}

	private final Map<K, V> map;
	private final Ordering ordering;
	private final Comparator<? super K> comparator;
}
