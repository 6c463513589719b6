package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMultiMap}s.
 */
public interface MultiMaps {

	<K, V> ImmutableMultiMap.Builder<K, V> builder();

	<K, V> ImmutableMultiMap<K, V> empty();

	/**
	 * A view of the map whose keys match regardless of case.
	 */
	<V> ImmutableMultiMap<String, V> caseInsensitive(ImmutableMultiMap<String, V> map);
}
