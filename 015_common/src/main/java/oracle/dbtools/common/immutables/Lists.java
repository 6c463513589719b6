/*
 * Factory service for immutable lists: a new builder, or the empty list.
 */
package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableList}s.
 */
public interface Lists<V> {

	ImmutableList.Builder<V> builder();

	ImmutableList<V> empty();
}
