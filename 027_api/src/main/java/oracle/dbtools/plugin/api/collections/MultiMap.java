package oracle.dbtools.plugin.api.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map that can hold more than one value per key.
 */
public interface MultiMap<K, V> {

	default boolean containsKey(Object key) {
		return map().containsKey(key);
	}

	/**
	 * One entry per key and value pair.
	 */
	Collection<Map.Entry<K, V>> entries();

	/**
	 * The first value of the key, or null if it has none.
	 */
	default V get(Object key) {
		final Collection<V> values = values(key);
		// A key mapped to null and a key mapped to an empty collection both give null.
		return values == null || values.isEmpty() ? null : values.iterator().next();
	}

	default boolean isEmpty() {
		// Judged by the key and value pairs, not by the keys of map().
		return entries().isEmpty();
	}

	default Set<K> keySet() {
		return map().keySet();
	}

	/**
	 * Map view: each key with all its values.
	 */
	Map<K, Collection<V>> map();

	/**
	 * The number of key and value pairs.
	 */
	default int size() {
		// A key with three values adds three.
		return entries().size();
	}

	/**
	 * All the values of the key, empty if it has none.
	 */
	Collection<V> values(Object key);
}
