package oracle.dbtools.common.util;

/**
 * An immutable lookup of values by key whose keys can be iterated. Adding values makes a new
 * array.
 */
public interface AssociativeArray<K, V> extends Iterable<K>, Lookup<V>, HasSize, HasOrdering<K> {

	/**
	 * A new array with these values over the values of this one.
	 */
	AssociativeArray<K, V> put(AssociativeArray<K, V> values);

	/**
	 * A new array with the value filed under the key; this array is unchanged.
	 */
	AssociativeArray<K, V> put(K key, V value);
}
