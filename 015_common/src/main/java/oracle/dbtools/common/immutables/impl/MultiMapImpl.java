/*
 * Holds a private copy of a key-to-values map: a TreeMap for SORTED ordering, a LinkedHashMap
 * otherwise. Each list is copied, empty lists are dropped, and the total value count is fixed at
 * construction. Reads go to that map. entries flattens it into key-value pairs that also back
 * equality and hashing, while map and modify rebuild through MapBuilder and MultiMapBuilder.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * An {@link ImmutableMultiMap}: each key holds the values added under it, in the order added.
 */
final class MultiMapImpl<K, V> implements ImmutableMultiMap<K, V> {

	MultiMapImpl(final Map<K, List<V>> values, final Ordering ordering, final Comparator<? super K> comparator) {
		this.ordering = ordering;
		this.comparator = comparator;
		// With a null comparator the TreeMap sorts keys by their natural ordering.
		final Map<K, List<V>> map = Ordering.SORTED == ordering ? new TreeMap<K, List<V>>(comparator)
				: new LinkedHashMap<K, List<V>>();
		for (final Map.Entry<K, List<V>> e : values.entrySet()) {
			// Skipping empty lists limits containsKey and keySet to keys with at least one value.
			if (!e.getValue().isEmpty()) {
				// Copying each list keeps later changes to the builder's lists out of this map.
				map.put(e.getKey(), new ArrayList<V>(e.getValue()));
			}
		}
		this.byKey = map;
		// The sum of all list sizes; for example, {a=[1, 2], b=[3]} gives 3 while the map has 2
		// keys.
		int size = 0;
		for (final List<V> v : map.values()) {
			size += v.size();
		}
		this.size = size;
	}

	@Override
	public Comparator<? super K> comparator() {
		return comparator;
	}

	@Override
	public boolean containsKey(final Object key) {
		// A TreeMap can throw for a null key or one of the wrong type; such a key is reported as
		// absent.
		try {
			return byKey.containsKey(key);
		} catch (final ClassCastException | NullPointerException e) {
			return false;
		}
	}

	@Override
	public ImmutableCollection<Map.Entry<K, V>> entries() {
		// Pairs come key by key in map order, with each key's values in the order added, so {a=[1,
		// 2]} yields a=1 then a=2.
		final List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(size);
		for (final Map.Entry<K, List<V>> e : byKey.entrySet()) {
			for (final V v : e.getValue()) {
				entries.add(EntryImpl.newInstance(e.getKey(), v));
			}
		}
		return new ListImpl<Map.Entry<K, V>>(entries);
	}

	@Override
	public V get(final Object key) {
		final List<V> values = list(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public ImmutableSet<K> keySet() {
		return SetImpl.of(byKey.keySet(), ordering, comparator);
	}

	@Override
	public ImmutableMap<K, Collection<V>> map() {
		// Each key's list is wrapped in its own ListImpl copy. The builder gets this map's
		// ordering and comparator, so the result iterates keys the same way.
		final MapBuilder<K, Collection<V>> b = MapBuilder.newInstance(byKey.size(), ordering, comparator);
		for (final Map.Entry<K, List<V>> e : byKey.entrySet()) {
			b.add(e.getKey(), new ListImpl<V>(e.getValue()));
		}
		return b.build();
	}

	@Override
	public Builder<K, V> modify() {
		return MultiMapBuilder.<K, V> newInstance(size, ordering, comparator).add(this);
	}

	@Override
	public Ordering ordering() {
		return ordering;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public ImmutableCollection<V> values(final Object key) {
		final List<V> values = list(key);
		// An absent key gives null, not an empty collection.
		return values == null ? null : new ListImpl<V>(values);
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hashing both rebuild entries() on every call, so each one walks every
		// value.
		return obj == this || obj instanceof ImmutableMultiMap
				&& entries().equals(((ImmutableMultiMap<?, ?>) obj).entries());
	}

	@Override
	public int hashCode() {
		return entries().hashCode();
	}

	@Override
	public String toString() {
		return byKey.toString();
	}

	private List<V> list(final Object key) {
		try {
			// A TreeMap can throw for a null key or one of the wrong type; that case is treated as
			// an absent key.
			return byKey.get(key);
		} catch (final ClassCastException | NullPointerException e) {
			return null;
		}
	}

	private final Map<K, List<V>> byKey;
	private final Ordering ordering;
	private final Comparator<? super K> comparator;
	private final int size;
}
