package oracle.dbtools.common.util;

/**
 * An immutable lookup where each key can have several values, kept in the order added. Iterating
 * gives the keys.
 */
public interface MultiAssociativeArray<K, V> extends Iterable<K> {

	/**
	 * The first value of the key, {@code null} if it has none.
	 */
	V get(Object key);

	/**
	 * The values of the key, {@code null} if it has none.
	 */
	Iterable<V> values(Object key);

	/**
	 * Every key and value, in order.
	 */
	Iterable<Pair<K, V>> values();

	/**
	 * The number of keys.
	 */
	int size();
}
