/*
 * Wraps a private ArrayList copy of the given items in an unmodifiable view that the base class
 * holds. Reads pass straight to that view. The index-taking List mutators throw
 * UnsupportedOperationException. modify starts a fresh ListBuilder seeded with this list's items.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableListIterator;

/**
 * An {@link ImmutableList} over an array list.
 */
final class ListImpl<V> extends CollectionBase<V> implements ImmutableList<V> {

	ListImpl(final Collection<? extends V> items) {
		// The copy detaches the list from its source, so later changes to the caller's collection,
		// or to the backing list of a subList view, do not show up here.
		super(Collections.unmodifiableList(new ArrayList<V>(items)));
	}

	private List<V> list() {
		return (List<V>) items;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public V get(final int index) {
		return list().get(index);
	}

	@Override
	public int indexOf(final Object o) {
		return list().indexOf(o);
	}

	@Override
	public int lastIndexOf(final Object o) {
		return list().lastIndexOf(o);
	}

	@Override
	public ImmutableListIterator<V> listIterator() {
		return listIterator(0);
	}

	@Override
	public ImmutableListIterator<V> listIterator(final int index) {
		final ListIterator<V> i = list().listIterator(index);
		// Each method forwards to the unmodifiable list's iterator, so positions and exceptions
		// are those of the ArrayList beneath. An out-of-range start index fails in
		// listIterator(index) before the wrapper is built.
		return new ImmutableListIterator<V>() {
			@Override
			public boolean hasNext() {
				return i.hasNext();
			}

			@Override
			public V next() {
				return i.next();
			}

			@Override
			public boolean hasPrevious() {
				return i.hasPrevious();
			}

			@Override
			public V previous() {
				return i.previous();
			}

			@Override
			public int nextIndex() {
				return i.nextIndex();
			}

			@Override
			public int previousIndex() {
				return i.previousIndex();
			}
		};
	}

	@Override
	public List<V> subList(final int fromIndex, final int toIndex) {
		// The subList view is copied into its own ListImpl, so the result does not share storage
		// with this list; for example, subList(1, 3) of [a, b, c, d] gives [b, c].
		return new ListImpl<V>(list().subList(fromIndex, toIndex));
	}

	@Override
	public ImmutableList.Builder<V> modify() {
		return new ListBuilder<V>().add(this);
	}

	@Override
	@Deprecated
	public V remove(final int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public V set(final int index, final V value) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public void add(final int index, final V element) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public boolean addAll(final int index, final Collection<? extends V> c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * It holds no items, so one instance can serve any element type once cast.
	 */
	static final ListImpl<Object> EMPTY = new ListImpl<Object>(Collections.emptyList());
}
