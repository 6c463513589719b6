package oracle.dbtools.common.immutables;

import java.util.Comparator;
import java.util.Set;

import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.Ordering;

/**
 * An immutable {@link Set}.
 *
 * @param <V> The element type of this {@link Set}.
 */
public interface ImmutableSet<V> extends ImmutableCollection<V>, Set<V>, HasOrdering<V> {

	/**
	 * Get a mutable {@link Builder} that can be used to produce a variant {@link ImmutableSet}.
	 *
	 * @return A mutable {@link Builder} that can be used to produce a variant {@link ImmutableSet}.
	 */
	Builder<V> modify();

	/**
	 * A mutable {@link ImmutableSet}.
	 *
	 * @param <V> The type of value held by the resulting {@link ImmutableSet}.
	 */
	interface Builder<V> extends ImmutableCollection.Builder<V>, HasOrdering.Builder<V> {

		/**
		 * Narrows the built type to ImmutableSet so set-specific ordering stays available.
		 */
		@Override
		ImmutableSet<V> build();

		@Override
		Builder<V> clear();

		/**
		 * Set order follows the comparator or ordering last given to the builder.
		 */
		@Override
		Builder<V> comparator(Comparator<? super V> comparator);

		@Override
		Builder<V> ordering(Ordering ordering);

		@Override
		Builder<V> add(V item);

		@Override
		Builder<V> add(Iterable<V> items);

		@Override
		Builder<V> remove(Iterable<V> items);

		@Override
		Builder<V> remove(Object item);

	}

}
