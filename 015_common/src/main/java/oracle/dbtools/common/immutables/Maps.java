package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMap}s.
 */
public interface Maps<K, V> {

	ImmutableMap.Builder<K, V> builder();

	ImmutableMap<K, V> empty();
}
