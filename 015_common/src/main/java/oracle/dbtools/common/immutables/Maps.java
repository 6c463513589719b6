package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableMap}s. The type arguments bound those of the maps made, so both
 * {@code Immutables.<String, Integer>maps().builder()} and a builder assigned to a typed variable
 * are typed.
 */
public interface Maps<K, V> {

	<K1 extends K, V1 extends V> ImmutableMap.Builder<K1, V1> builder();

	<K1 extends K, V1 extends V> ImmutableMap<K1, V1> empty();
}
