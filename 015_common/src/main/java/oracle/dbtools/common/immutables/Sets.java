package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableSet}s; the type argument bounds that of the sets made.
 */
public interface Sets<V> {

	<V1 extends V> ImmutableSet.Builder<V1> builder();

	<V1 extends V> ImmutableSet<V1> empty();
}
