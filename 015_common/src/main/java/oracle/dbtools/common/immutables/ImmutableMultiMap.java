package oracle.dbtools.common.immutables;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.util.HasKeys;
import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * An immutable {@link MultiMap}.
 * 
 * @param <K> The type of key held by this {@link MultiMap}.
 * @param <V> The type of value held by this {@link MultiMap}.
 */
public interface ImmutableMultiMap<K, V> extends MultiMap<K, V>, HasKeys<K>, Lookup<V>, HasOrdering<K>, Immutable {
	
	/**
	 * Determine if the given key is contained in this {@link ImmutableMultiMap}.
	 * @param key The key to be tested for containment.
	 * @return <tt>true</tt> if the given key is contained in this {@link ImmutableMultiMap}.
	 */
	@Override
	default boolean containsKey(Object key) {
		// Uses the MultiMap default, which resolves the clash between the MultiMap and HasKeys
		// declarations.
		return MultiMap.super.containsKey(key);
	}
	
	/**
	 * An immutable return type to complement {@link #entries()}
	 */
	@Override
	ImmutableCollection<Map.Entry<K, V>> entries();
	
	/**
	 * Get the first value for the given key.
	 * @param key The key for the value to be fetched.
	 * @return The first value for the given key.
	 */
	@Override
	V get(Object key);
	
	/**
	 * Counts entries, not keys, so a map whose keys all lack values is empty.
	 */
	@Override
	default boolean isEmpty() {
		return 0 == entries().size();
	}
	
	/**
	 * The set of keys in the order defined by {@link HasOrdering#comparator()}.
	 */
	@Override
	ImmutableSet<K> keySet();

	/**
	 * Get the underlying definition of the {@link ImmutableMultiMap}.
	 * @return The underlying definition of the {@link ImmutableMultiMap}.
	 */
	ImmutableMap<K, Collection<V>> map();

	/**
	 * Get a mutable {@link Builder} that can be used to produce a variant {@link ImmutableMultiMap}.
	 * @return A mutable {@link Builder} that can be used to produce a variant {@link ImmutableMultiMap}.
	 */
	Builder<K, V> modify();

	/**
	 * MultiMap's definition is chosen explicitly because several inherited interfaces declare
	 * size().
	 */
	@Override
	default int size() {
		return MultiMap.super.size();
	}
	
	/**
	 * Get the set of values associated with the given key.
	 * @param key They key for which the distinct set of values are to be fetched.
	 * @return The set of values associated with the given key.
	 */
	@Override
	ImmutableCollection<V> values(Object key);
	
	/**
	 * A mutable {@link ImmutableMultiMap}.
	 * 
	 * @param <K> The type of key held by the resulting {@link ImmutableMultiMap}.
	 * @param <V> The type of value held by the resulting {@link ImmutableMultiMap}.
	 */
	interface Builder<K, V> extends Immutable.Builder<ImmutableMultiMap<K, V>> , HasOrdering.Builder<K>, HasSize {

		/**
		 * Add a value with its associated key to the {@link Builder}.
		 * @param key Identifies the value.
		 * @param value The value to be added.
		 * @return This {@link Builder}.
		 */
		Builder<K, V> add(K key, V value);

		/**
		 * Adds every key/value pair of the lookup; existing values for a key are kept.
		 */
		Builder<K, V> add(KeyedLookup<? extends K, ? extends V> lookup);

		Builder<K, V> add(Map<? extends K, ? extends V> map);

		/**
		 * Copies every value for every key of the source multimap.
		 */
		Builder<K, V> add(MultiMap<? extends K, ? extends V> map);

		/**
		 * Add a value with its associated key to the {@link Builder} if not already defined.
		 * @param key Identifies the value.
		 * @param value The value to be added.
		 */
		boolean addIfAbsent(K key, V value);
		
		/**
		 * Each build() yields an instance unaffected by later builder changes.
		 */
		@Override
		ImmutableMultiMap<K, V> build();
		
		Builder<K, V> clear();
		
		@Override
		Builder<K, V> comparator(Comparator<? super K> comparator);

		/**
		 * Get the value associated with the given key.
		 * @param key Identifies the key for which the value is to be fetched.
		 * @return The value associated with the given key.
		 */
		V get(Object key);

		/**
		 * Ordering and comparator decide the key order of the built multimap.
		 */
		@Override
		Builder<K, V> ordering(Ordering ordering);

		/**
		 * Remove the value(s) associated with the given key from the {@link Builder}.
		 * @param key Identifies the value(s) to be removed.
		 * @return This {@link Builder}.
		 */
		Builder<K, V> remove(Object key);
		
		/**
		 * Define the value associated with the given key, removing extant values for the key.
		 * @param key The key for which the value is to extant values are to be replaced.
		 * @param value The value for the given key.
		 * @return This {@link Builder}.
		 */
		Builder<K, V> set(K key, V value);
		
	}
	
}
