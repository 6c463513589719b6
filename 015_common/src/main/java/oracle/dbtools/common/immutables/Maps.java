package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMap}s.
 */
public interface Maps<K, V> {

	/**
	 * Each call starts a new, empty builder.
	 */
	ImmutableMap.Builder<K, V> builder();

	ImmutableMap<K, V> empty();

	/**
	 * A map from alternating keys and values; text is kept as {@link String}s.
	 */
	ImmutableMap<K, V> map(Object... keysAndValues);
}
