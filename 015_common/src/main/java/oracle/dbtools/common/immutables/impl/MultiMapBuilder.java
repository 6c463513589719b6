/*
 * Keeps, for each key in first-added order, an ArrayList of its values in the order added. Every
 * add overload funnels into add(key, value). build hands the map to MultiMapImpl, which copies it,
 * sorted or in insertion order, and drops keys left with no values. The size hints are not used,
 * and ordering and comparator take effect only at build.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Builds an {@link ImmutableMultiMap}; values added under a key accumulate.
 */
final class MultiMapBuilder<K, V> implements ImmutableMultiMap.Builder<K, V> {

	private MultiMapBuilder(final Ordering ordering, final Comparator<? super K> comparator) {
		// A null ordering defaults to INSERTION.
		this.ordering = ordering == null ? Ordering.INSERTION : ordering;
		this.comparator = comparator;
	}

	static <K, V> MultiMapBuilder<K, V> newInstance(final int size) {
		// The size argument is ignored; the builder starts with INSERTION ordering and a null
		// comparator.
		return new MultiMapBuilder<K, V>(Ordering.INSERTION, null);
	}

	static <K, V> MultiMapBuilder<K, V> newInstance(final int size, final Ordering ordering,
			final Comparator<? super K> comparator) {
		return new MultiMapBuilder<K, V>(ordering, comparator);
	}

	@Override
	public MultiMapBuilder<K, V> add(final K key, final V value) {
		// computeIfAbsent creates a key's list on its first value, so repeated adds accumulate;
		// for example, add(a,1), add(a,2), add(b,3) gives {a=[1, 2], b=[3]}.
		values.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
		return this;
	}

	@Override
	public MultiMapBuilder<K, V> add(final KeyedLookup<? extends K, ? extends V> lookup) {
		for (final K key : lookup.keySet()) {
			// Each key contributes the single value its lookup returns.
			add(key, lookup.get(key));
		}
		return this;
	}

	@Override
	public MultiMapBuilder<K, V> add(final Map<? extends K, ? extends V> map) {
		for (final Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
			add(e.getKey(), e.getValue());
		}
		return this;
	}

	@Override
	public MultiMapBuilder<K, V> add(final MultiMap<? extends K, ? extends V> map) {
		// Each value in a key's collection is added one by one and lands after any values already
		// under that key.
		for (final Map.Entry<? extends K, ? extends Collection<? extends V>> e : map.map().entrySet()) {
			for (final V v : e.getValue()) {
				add(e.getKey(), v);
			}
		}
		return this;
	}

	@Override
	public boolean addIfAbsent(final K key, final V value) {
		// Only this method rejects a duplicate under one key, using equals on the key's list;
		// plain add keeps duplicates.
		final List<V> existing = values.get(key);
		if (existing != null && existing.contains(value)) {
			return false;
		}
		add(key, value);
		return true;
	}

	@Override
	public ImmutableMultiMap<K, V> build() {
		// MultiMapImpl copies the lists, so later adds here do not reach a map already built.
		return new MultiMapImpl<K, V>(values, ordering, comparator);
	}

	@Override
	public MultiMapBuilder<K, V> clear() {
		values.clear();
		return this;
	}

	@Override
	public MultiMapBuilder<K, V> comparator(final Comparator<? super K> comparator) {
		this.comparator = comparator;
		return this;
	}

	@Override
	public V get(final Object key) {
		final List<V> v = values.get(key);
		// Gives the first value added under the key, or null when the key has no values.
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	@Override
	public MultiMapBuilder<K, V> ordering(final Ordering ordering) {
		this.ordering = ordering;
		return this;
	}

	@Override
	public MultiMapBuilder<K, V> remove(final Object key) {
		values.remove(key);
		return this;
	}

	/**
	 * Makes the value the only one under the key.
	 */
	@Override
	public MultiMapBuilder<K, V> set(final K key, final V value) {
		// Removing the key first moves it to the end of the insertion order when it is added back.
		values.remove(key);
		return add(key, value);
	}

	@Override
	public int size() {
		int size = 0;
		// Counts values, not keys; for example, {a=[1, 2], b=[3]} gives 3.
		for (final List<V> v : values.values()) {
			size += v.size();
		}
		return size;
	}

	@Override
	public String toString() {
		return values.toString();
	}

	private final Map<K, List<V>> values = new LinkedHashMap<K, List<V>>();
	private Ordering ordering;
	private Comparator<? super K> comparator;
}
