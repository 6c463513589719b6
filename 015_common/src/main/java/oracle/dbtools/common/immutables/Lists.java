package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableList}s; the type argument bounds that of the lists made.
 */
public interface Lists<V> {

	<V1 extends V> ImmutableList.Builder<V1> builder();

	<V1 extends V> ImmutableList<V1> empty();
}
