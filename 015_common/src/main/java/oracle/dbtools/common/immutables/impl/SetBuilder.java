/*
 * Collects items in a LinkedHashSet given to the base builder, so duplicates collapse and
 * first-added order is kept. build passes them to SetImpl.of, which copies them into a TreeSet for
 * SORTED ordering or a LinkedHashSet otherwise.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Comparator;
import java.util.LinkedHashSet;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * Builds an {@link ImmutableSet}.
 */
final class SetBuilder<V> extends CollectionBuilder<V, SetBuilder<V>> implements ImmutableSet.Builder<V> {

	/**
	 * The size hint is accepted but not used.
	 */
	private SetBuilder(final int size, final Ordering ordering, final Comparator<? super V> comparator) {
		super(new LinkedHashSet<V>());
		// A null ordering defaults to INSERTION.
		this.ordering = ordering == null ? Ordering.INSERTION : ordering;
		this.comparator = comparator;
	}

	static <V> SetBuilder<V> newInstance(final int size, final Ordering ordering, final Comparator<? super V> comparator) {
		return new SetBuilder<V>(size, ordering, comparator);
	}

	@Override
	public ImmutableSet<V> build() {
		return SetImpl.of(items, ordering, comparator);
	}

	@Override
	public SetBuilder<V> comparator(final Comparator<? super V> comparator) {
		this.comparator = comparator;
		return this;
	}

	@Override
	public SetBuilder<V> ordering(final Ordering ordering) {
		this.ordering = ordering;
		return this;
	}

	private Ordering ordering;
	private Comparator<? super V> comparator;
}
