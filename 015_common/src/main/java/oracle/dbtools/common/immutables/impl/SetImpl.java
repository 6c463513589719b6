/*
 * Wraps a set in an unmodifiable view held by the base class and records its ordering and
 * comparator. of builds that set as a fresh copy, sorted for SORTED ordering, and modify reopens
 * it as a SetBuilder with the same settings.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * An {@link ImmutableSet} over a set nobody else holds.
 */
final class SetImpl<V> extends CollectionBase<V> implements ImmutableSet<V> {

	SetImpl(final Set<V> items, final Ordering ordering, final Comparator<? super V> comparator) {
		// The constructor does not copy, so the set passed in must not be changed elsewhere
		// afterwards, which holds for the fresh set that of creates.
		super(Collections.unmodifiableSet(items));
		this.ordering = ordering;
		this.comparator = comparator;
	}

	/**
	 * A set of the items, sorted by the comparator when the ordering is {@link Ordering#SORTED}.
	 */
	static <V> SetImpl<V> of(final Collection<? extends V> items, final Ordering ordering, final Comparator<? super V> comparator) {
		// A null comparator sorts by natural ordering, and adding items that are not mutually
		// Comparable then throws ClassCastException.
		final Set<V> set = Ordering.SORTED == ordering ? new TreeSet<V>(comparator) : new LinkedHashSet<V>();
		set.addAll(items);
		return new SetImpl<V>(set, ordering, comparator);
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
		// Any Set of the same size whose items are all contained here counts as equal, whatever
		// its order or class.
		return obj instanceof Set && ((Set<?>) obj).size() == size() && containsAll((Set<?>) obj);
	}

	private final Ordering ordering;
	private final Comparator<? super V> comparator;
}
