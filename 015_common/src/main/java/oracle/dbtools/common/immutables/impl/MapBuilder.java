/*
 * Gathers entries in a LinkedHashMap in insertion order while building. Ordering and comparator
 * are applied only at build, which copies the entries into a TreeMap for SORTED or a fresh
 * LinkedHashMap otherwise and hands that map to MapImpl. Because build copies, the builder can
 * keep changing and building again without touching maps already built.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;

/**
 * Builds an {@link ImmutableMap}; a key added again replaces its value.
 */
final class MapBuilder<K, V> implements ImmutableMap.Builder<K, V> {

	private MapBuilder(final int size, final Ordering ordering, final Comparator<? super K> comparator) {
		// The size hint sets the initial capacity with a floor of 16, so a zero or negative hint
		// still gives 16.
		this.values = new LinkedHashMap<K, V>(Math.max(size, 16));
		// A null ordering becomes INSERTION here; a null later passed to ordering is stored as is,
		// and build treats it like any ordering other than SORTED.
		this.ordering = ordering == null ? Ordering.INSERTION : ordering;
		this.comparator = comparator;
	}

	static <K, V> MapBuilder<K, V> newInstance(final int size, final Ordering ordering,
			final Comparator<? super K> comparator) {
		return new MapBuilder<K, V>(size, ordering, comparator);
	}

	@Override
	public MapBuilder<K, V> add(final K key, final V value) {
		// LinkedHashMap.put leaves a key that is added again in its first position and changes
		// only its value.
		values.put(key, value);
		return this;
	}

	@Override
	public MapBuilder<K, V> add(final KeyedLookup<? extends K, ? extends V> lookup) {
		for (final K key : lookup.keySet()) {
			values.put(key, lookup.get(key));
		}
		return this;
	}

	@Override
	public MapBuilder<K, V> add(final ImmutableMap<? extends K, ? extends V> map) {
		// Reuses the Map overload, which also makes a null argument add nothing.
		return add((Map<? extends K, ? extends V>) map);
	}

	@Override
	public MapBuilder<K, V> add(final Map<? extends K, ? extends V> map) {
		if (map != null) {
			values.putAll(map);
		}
		return this;
	}

	@Override
	public ImmutableMap<K, V> build() {
		final Map<K, V> map;
		if (Ordering.SORTED == ordering) {
			// With a null comparator the TreeMap sorts keys by their natural ordering, and keys
			// that are not Comparable fail with ClassCastException in putAll.
			map = new TreeMap<K, V>(comparator);
		} else {
			// The capacity is at least 4; for example, 2 entries still give 4.
			map = new LinkedHashMap<K, V>(Math.max(values.size(), 4));
		}
		map.putAll(values);
		return new MapImpl<K, V>(map, ordering, comparator);
	}

	@Override
	public MapBuilder<K, V> clear() {
		values.clear();
		return this;
	}

	@Override
	public MapBuilder<K, V> comparator(final Comparator<? super K> comparator) {
		this.comparator = comparator;
		return this;
	}

	@Override
	public boolean containsKey(final Object key) {
		return values.containsKey(key);
	}

	@Override
	public V get(final Object key) {
		return values.get(key);
	}

	@Override
	public MapBuilder<K, V> ordering(final Ordering ordering) {
		this.ordering = ordering;
		return this;
	}

	@Override
	public MapBuilder<K, V> remove(final Object key) {
		values.remove(key);
		return this;
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public String toString() {
		return values.toString();
	}

	private final Map<K, V> values;
	private Ordering ordering;
	private Comparator<? super K> comparator;
}
