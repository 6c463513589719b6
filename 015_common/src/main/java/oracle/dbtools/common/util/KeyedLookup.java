package oracle.dbtools.common.util;

/**
 * A {@link Lookup} whose keys can be listed.
 */
public interface KeyedLookup<K, V> extends Lookup<V>, HasKeys<K> {
}
