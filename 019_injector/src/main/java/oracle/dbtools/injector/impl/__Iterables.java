/*
 * Static helpers for Iterables: lockstep equality, join, first, null-or-empty and size checks,
 * plus two lightweight view wrappers. ArrayIterable iterates an array in index order and
 * ReverseDequeIterable walks a deque from last to first. Both wrappers define equals through
 * equivalent, so each compares equal to any Iterable that yields equal elements in the same order.
 * Neither wrapper copies its source, so later changes to the array or deque show up in the view.
 */
package oracle.dbtools.injector.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

/**
 * Utility methods for working with iterables
 *
 */
class __Iterables {
	private final static class ArrayIterable<T> implements Iterable<T>, __HasSize {
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Iterable) {
				@SuppressWarnings("unchecked")
				Iterable<T> other = (Iterable<T>) obj;
				
				return equivalent(this, other);
			}

			// Anything that is not an Iterable falls back to identity equality.
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			// Arrays.hashCode gives the same value List.hashCode gives for the same elements in
			// the same order.
			return Arrays.hashCode(items);
		}

		@Override
		public boolean isEmpty() {
			return this.size() == 0;
		}

		@Override
		public Iterator<T> iterator() {
			return new ArrayIterator<T>(items);
		}
		
		public int size() {
			return items.length;
		}

		@Override
		public String toString() {
			return Arrays.toString(this.items);
		}
		
		private final T[] items;
		
		private ArrayIterable(T[] items) {
			this.items = items;
		}
	}
	
	private final static class ArrayIterator<T> implements Iterator<T> {
		@Override public boolean hasNext() {return pos < items.length;}
		
		@Override public T next() {
			T item = items[pos];
			++pos;
			return item;
		}

		@Override public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			return Arrays.toString(this.items);
		}
		
		@SafeVarargs
		private ArrayIterator(T... items) {
			this.items = items;
		}
		
		private final T[] items;
		private int pos = 0;
	}
	
	private final static class ReverseDequeIterable<T> implements Iterable<T> {
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Iterable) {
				@SuppressWarnings("unchecked")
				Iterable<T> other = (Iterable<T>) obj;
				
				return equivalent(this, other);
			}

			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			return items.hashCode();
		}

		@Override
		public Iterator<T> iterator() {
			// Items added with addLast as 1, 2, 3 come out here as 3, 2, 1. toString uses the same
			// order, giving [3, 2, 1].
			return items.descendingIterator();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			builder.append(join(this, ", "));
			builder.append("]");
			return builder.toString();
		}

		private ReverseDequeIterable(Deque<T> items) {
			this.items = items;
		}
		
		private final Deque<T> items;
	}
	
	/**
	 * Stores the items of a collection into another collection.
	 * 
	 * @param collection Must not be <code>null</code>.
	 * @param items Must not be <code>null</code>.
	 * @throws NullPointerException if the given parameter is <code>null</code>.
	 */
	static <T> void add(Collection<T> collection, Iterable<T> items) {
		for (T item : items) {
			collection.add(item);
		}
	}
	
	static <T> boolean equivalent(Iterable<? extends T> i1, Iterable<? extends T> i2) {
		if (null == i1) {
			return null == i2;
		}

		if (i2 == null) {
			return false;
		}

		return equivalent(i1.iterator(), i2.iterator());
	}
	
	static <T> boolean equivalent(Iterator<? extends T> i1, Iterator<? extends T> i2) {
		// Walks both iterators in lockstep. The result is false if either one runs out first or
		// any pair differs, checked by identity and then by equals.
		while (i1.hasNext()) {
			T v1 = i1.next();

			if (!i2.hasNext()) {
				return false;
			}

			T v2 = i2.next();
			
			boolean equal = v1 == v2 || v1.equals(v2);
			if (!equal) {
				return false;
			}
		}
		
		if (i2.hasNext()) {
			return false;
		}
		
		return true;
	}
	
	final static <T> T first(Iterable<T> values) {
		if (values == null) {
			return null;
		}

		Iterator<T> iter = values.iterator();
		// A null iterable and an empty one both yield null, so a null first element cannot be told
		// apart from no elements at all.
		if (iter.hasNext()) {
			return iter.next();
		}

		return null;
	}

	static String join(Iterable<?> items, String separator) {
		Iterator<?> iter = items.iterator();
		StringBuilder b = new StringBuilder();

		while(iter.hasNext()) {
			Object i = iter.next();

			b.append(i);

			// The separator goes only between items, so ["a","b","c"] with ", " becomes "a, b, c",
			// and an empty iterable gives "".
			if (iter.hasNext()) {
				b.append(separator);
			}
		}

		return b.toString();
	}

	static boolean nullOrEmpty(Iterable<?> values) {
		return values == null || !values.iterator().hasNext();
	}
	
	/**
	 * Returns the number of items in the given collection
	 */
	static int size(Iterable<?> items) {
		// Only Collections and __HasSize types have a known size. ArrayIterable qualifies, but
		// ReverseDequeIterable does not, so size(reverse(d)) reaches the exception.
		if (items instanceof Collection) {
			return ((Collection<?>) items).size();
		} else if (items instanceof __HasSize) {
			return ((__HasSize) items).size();
		} else {
			throw new IllegalStateException();
		}
	}
	
	@SafeVarargs
	static <T> Iterable<T> iterable(T... items) {
		// Calling with no arguments gives an empty iterable of size zero.
		return new ArrayIterable<T>(items);
	}
	
	static <T> Iterable<T> reverse(Deque<T> items) {
		return new ReverseDequeIterable<T>(items);
	}
}
