/*
 * Factory service for immutable sets: a new builder, or the empty set.
 */
package oracle.dbtools.common.immutables;

/**
 * Makes {@link ImmutableSet}s.
 */
public interface Sets<V> {

	ImmutableSet.Builder<V> builder();

	ImmutableSet<V> empty();
}
