package oracle.dbtools.common.immutables;

import java.util.List;

import oracle.dbtools.common.util.TailedIterable;

/**
 * An immutable {@link List}.
 *
 * @param <V> The element type of this {@link List}.
 */
public interface ImmutableList<V> extends ImmutableCollection<V>, List<V>, TailedIterable<V> {

	/**
	 * Returns null for an empty list instead of throwing, so null is ambiguous when the list may
	 * hold null elements.
	 */
	@Override
	default V first() {
		if (isEmpty()) {
			return null;
		}
		return get(0);
	}

	/**
	 * Determine if this {@link ImmutableList} is empty.
	 *
	 * @return <tt>true</tt> if this list contains no elements
	 */
	@Override
	default boolean isEmpty() {
		// Defined from size() so implementations need only supply size().
		return 0 == size();
	}

	/**
	 * Same null-on-empty rule as first(); for size 3 this returns get(2).
	 */
	@Override
	default V last() {
		if (isEmpty()) {
			return null;
		}
		return get(size() - 1);
	}

	/**
	 * Provides an iteration method for which removal is not supported
	 */
	@Override
	ImmutableListIterator<V> listIterator();

	/**
	 * Provides an iteration method for which removal is not supported
	 */
	@Override
	ImmutableListIterator<V> listIterator(int index);

	/**
	 * Returns a builder seeded from this list; changes to it never affect this instance.
	 */
	Builder<V> modify();

	/**
	 * Not supported
	 *
	 * @param index Unused
	 * @return <tt>true</tt> if this precludes this list.
	 */
	@Override
	@Deprecated
	V remove(int index) throws UnsupportedOperationException;

	/**
	 * Not supported
	 *
	 * @param index Unused
	 * @param value Unused
	 * @return <tt>true</tt> if this precludes this list.
	 */
	@Override
	@Deprecated
	V set(int index, V value) throws UnsupportedOperationException;

	/**
	 * A mutable {@link ImmutableList}.
	 *
	 * @param <V> The type of value held by the resulting {@link ImmutableList}.
	 */
	interface Builder<V> extends ImmutableCollection.Builder<V> {

		@Override
		ImmutableList<V> build();

		@Override
		Builder<V> clear();

		@Override
		Builder<V> add(V item);

		@Override
		Builder<V> add(Iterable<V> items);

		/**
		 * Index-based removal, distinct from remove(Object) inherited through the collection
		 * builder.
		 */
		Builder<V> remove(int index);

		@Override
		Builder<V> remove(Iterable<V> items);

	}

}
