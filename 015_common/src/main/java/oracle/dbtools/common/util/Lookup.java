package oracle.dbtools.common.util;

/**
 * Finds a value by key.
 */
public interface Lookup<V> {

	/**
	 * Takes any Object as key, as Map.get does, so callers need not cast.
	 */
	V get(Object key);
}
