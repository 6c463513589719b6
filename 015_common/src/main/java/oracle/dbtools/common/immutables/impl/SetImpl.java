package oracle.dbtools.common.immutables.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * An {@link ImmutableSet} over a set nobody else holds.
 */
final class SetImpl<V> extends CollectionBase<V> implements ImmutableSet<V> {

	SetImpl(final Set<V> items, final Ordering ordering, final Comparator<? super V> comparator) {
		super(Collections.unmodifiableSet(items));
		this.ordering = ordering;
		this.comparator = comparator;
	}

	@Override
	public Comparator<? super V> comparator() {
		return comparator;
	}

	@Override
	public Ordering ordering() {
		return ordering;
	}

	@Override
	public ImmutableSet.Builder<V> modify() {
		return SetBuilder.<V> newInstance(size(), ordering, comparator).add(this);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Set && ((Set<?>) obj).size() == size() && containsAll((Set<?>) obj);
	}

	private final Ordering ordering;
	private final Comparator<? super V> comparator;
}
