/*
 * Read-only view of a collection: every query delegates to items, and every mutator throws
 * UnsupportedOperationException. iterator wraps the inner iterator so removal is not possible.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Collection;
import java.util.Iterator;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableIterator;

/**
 * An {@link ImmutableCollection} over a collection nobody else holds.
 */
abstract class CollectionBase<V> implements ImmutableCollection<V> {

	/**
	 * The collection is stored without copying, so it must not be changed after it is handed over.
	 */
	CollectionBase(final Collection<V> items) {
		this.items = items;
	}

	@Override
	public boolean contains(final Object o) {
		return items.contains(o);
	}

	@Override
	public boolean containsAll(final Collection<?> c) {
		return items.containsAll(c);
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public ImmutableIterator<V> iterator() {
		final Iterator<V> i = items.iterator();
		// Only hasNext and next are forwarded, so remove falls to the ImmutableIterator default,
		// which throws.
		return new ImmutableIterator<V>() {
			@Override
			public boolean hasNext() {
				return i.hasNext();
			}

			@Override
			public V next() {
				return i.next();
			}
		};
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public <T> T[] toArray(final T[] a) {
		return items.toArray(a);
	}

	@Override
	@Deprecated
	public boolean add(final V item) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public boolean addAll(final Collection<? extends V> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public boolean remove(final Object item) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public boolean removeAll(final Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public boolean retainAll(final Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(final Object obj) {
		// When the other object is also a CollectionBase, its inner collection is compared, so
		// equality follows the equals rules of the wrapped collection types.
		return obj == this || items.equals(obj instanceof CollectionBase ? ((CollectionBase<?>) obj).items : obj);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return items.toString();
	}

	/**
	 * Package-visible, so the implementations in this package can read the wrapped collection
	 * directly.
	 */
	final Collection<V> items;
}
