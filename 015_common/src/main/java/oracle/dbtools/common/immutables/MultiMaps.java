package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMultiMap}s.
 */
public interface MultiMaps<K, V> {

	/**
	 * Each call starts a new, empty builder.
	 */
	ImmutableMultiMap.Builder<K, V> builder();

	ImmutableMultiMap<K, V> empty();

	/**
	 * A copy of the map whose keys match regardless of case.
	 */
	ImmutableMultiMap<String, V> caseInsensitive(ImmutableMultiMap<String, V> map);
}
