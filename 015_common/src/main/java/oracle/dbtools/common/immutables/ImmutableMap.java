package oracle.dbtools.common.immutables;

import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.common.util.Ordering;

/**
 * An immutable {@link Map}.
 *
 * @param <K> The type of key held by this {@link Map}.
 * @param <V> The type of value held by this {@link Map}.
 */
public interface ImmutableMap<K, V> extends Map<K, V>, KeyedLookup<K, V>, HasOrdering<K>, Immutable {

	/**
	 * Derived from size() so implementations need only supply size().
	 */
	@Override
	default boolean isEmpty() {
		return 0 == size();
	}

	/**
	 * Not supported
	 *
	 * @throws UnsupportedOperationException Always
	 */
	@Override
	@Deprecated
	void clear() throws UnsupportedOperationException;

	/**
	 * A set of immutable entries in the order defined by {@link #comparator()}. Note that {@link Entry#setValue(Object)}
	 * throws {@link UnsupportedOperationException}
	 */
	@Override
	ImmutableSet<Map.Entry<K, V>> entrySet();

	/**
	 * The set of keys in the order defined by {@link #comparator()}
	 */
	@Override
	ImmutableSet<K> keySet();

	/**
	 * An Immutable return type to complement {@link #entrySet()}
	 *
	 * @param <K> The type of key held by this {@link Map.Entry}.
	 * @param <V> The type of value held by this {@link Map.Entry}.
	 */
	interface ImmutableEntry<K, V> extends Map.Entry<K, V> {

		/**
		 * Not supported
		 *
		 * @param value Unused
		 * @return <tt>true</tt> if this precludes this lookup.
		 */
		@Override
		@Deprecated
		V setValue(V value) throws UnsupportedOperationException;
	}

	/**
	 * Returns a builder seeded from this map; this instance stays unchanged.
	 */
	Builder<K, V> modify();

	/**
	 * Not supported
	 *
	 * @param key Unused
	 * @param value Unused
	 * @return <tt>true</tt> if this precludes this lookup.
	 */
	@Override
	@Deprecated
	V put(K key, V value) throws UnsupportedOperationException;

	/**
	 * Not supported
	 *
	 * @param m Unused
	 */
	@Override
	@Deprecated
	void putAll(Map<? extends K, ? extends V> m) throws UnsupportedOperationException;

	/**
	 * Not supported
	 *
	 * @param key Unused
	 * @return <tt>true</tt> if this precludes this lookup.
	 */
	@Override
	@Deprecated
	V remove(Object key) throws UnsupportedOperationException;

	/**
	 * An immutable return type to complement {@link #values()}
	 */
	@Override
	ImmutableCollection<V> values();

	/**
	 * A mutable {@link ImmutableMap}.
	 *
	 * @param <K> The type of key held by the resulting {@link ImmutableMap}.
	 * @param <V> The type of value held by the resulting {@link ImmutableMap}.
	 */
	interface Builder<K, V> extends Immutable.Builder<ImmutableMap<K, V>>, HasOrdering.Builder<K>, HasSize, Lookup<V> {

		/**
		 * Builders answer key lookups so callers can test before adding.
		 */
		boolean containsKey(Object key);

		/**
		 * Chained additions; the effect of a duplicate key is left to the implementation.
		 */
		Builder<K, V> add(K key, V value);

		Builder<K, V> add(KeyedLookup<? extends K, ? extends V> lookup);

		Builder<K, V> add(ImmutableMap<? extends K, ? extends V> map);

		Builder<K, V> add(Map<? extends K, ? extends V> map);

		/**
		 * Each build() yields an instance unaffected by later builder changes.
		 */
		@Override
		ImmutableMap<K, V> build();

		Builder<K, V> clear();

		/**
		 * Comparator and ordering together define the iteration order of keySet and entrySet in
		 * the built map.
		 */
		@Override
		Builder<K, V> comparator(Comparator<? super K> comparator);

		@Override
		Builder<K, V> ordering(Ordering ordering);

		Builder<K, V> remove(Object key);
	}

}
