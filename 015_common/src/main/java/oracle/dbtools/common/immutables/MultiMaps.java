package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMultiMap}s; the type arguments bound those of the maps made.
 */
public interface MultiMaps<K, V> {

	<K1 extends K, V1 extends V> ImmutableMultiMap.Builder<K1, V1> builder();

	<K1 extends K, V1 extends V> ImmutableMultiMap<K1, V1> empty();

	/**
	 * A copy of the map whose keys match regardless of case.
	 */
	<V1 extends V> ImmutableMultiMap<String, V1> caseInsensitive(ImmutableMultiMap<String, V1> map);
}
