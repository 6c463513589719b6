/*
 * Static helpers that build, combine, compare and measure Iterables. select, merge, subsequent and
 * transform return lambdas that ask the source for a new iterator on each iteration and rely on
 * Iterators to do the work. reverse and sort copy the items into a list when they are called, so
 * later changes to the source do not show in their results.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Operations on {@link Iterable}s. Views returned here are lazy: they reflect their source each
 * time they are iterated.
 */
public final class Iterables {

	private Iterables() {
	}

	public static <T> void add(final Collection<? super T> collection, final Iterable<? extends T> items) {
		// A null source adds nothing rather than failing.
		if (items == null) {
			return;
		}
		for (final T item : items) {
			collection.add(item);
		}
	}

	/**
	 * Adds the items; when {@code close} is true the iterable is closed afterwards if it can be.
	 */
	public static <T> void add(final Collection<? super T> collection, final Iterable<? extends T> items,
			final boolean close) {
		try {
			add(collection, items);
		} finally {
			if (close) {
				// Runs even when adding throws. Only an AutoCloseable iterable is closed, and any
				// failure to close is ignored.
				Iterators.closeQuietly(items);
			}
		}
	}

	public static <T> Set<T> asSet(final Iterable<? extends T> items) {
		// A LinkedHashSet keeps the order in which items were first seen and drops repeats.
		final Set<T> set = new LinkedHashSet<T>();
		add(set, items);
		return set;
	}

	/**
	 * Compares element by element; a shorter sequence that is a prefix of the other sorts first.
	 */
	public static <T extends Comparable<? super T>> int compare(final Iterable<? extends T> i1,
			final Iterable<? extends T> i2) {
		return compare(i1, i2, Comparator.<T> naturalOrder());
	}

	public static <T> int compare(final Iterable<? extends T> i1, final Iterable<? extends T> i2,
			final Comparator<? super T> comparator) {
		final Iterator<? extends T> a = i1.iterator();
		final Iterator<? extends T> b = i2.iterator();
		while (a.hasNext() && b.hasNext()) {
			final int c = comparator.compare(a.next(), b.next());
			if (c != 0) {
				return c;
			}
		}
		// When every compared pair is equal, the longer sequence sorts after the shorter. For
		// example, [1, 2] against [1, 2, 3] gives -1, and two equal sequences of the same length
		// give 0.
		return a.hasNext() ? 1 : b.hasNext() ? -1 : 0;
	}

	public static <T> boolean contains(final Iterable<? extends T> items, final Selector<? super T> selector) {
		for (final T item : items) {
			// Only a TRUE answer counts; a null from the selector is taken as no match.
			if (Boolean.TRUE.equals(selector.apply(item))) {
				return true;
			}
		}
		return false;
	}

	public static <T> Iterable<T> empty() {
		return Collections.emptyList();
	}

	/**
	 * Same elements in the same order.
	 */
	public static boolean equivalent(final Iterable<?> i1, final Iterable<?> i2) {
		if (i1 == null || i2 == null) {
			// Two nulls are equivalent; a null and a non-null are not.
			return i1 == i2;
		}
		return Iterators.equals(i1.iterator(), i2.iterator());
	}

	public static <T> T first(final Iterable<T> values) {
		if (values == null) {
			return null;
		}
		final Iterator<T> i = values.iterator();
		return i.hasNext() ? i.next() : null;
	}

	@SafeVarargs
	public static <T> Iterable<T> iterable(final T... items) {
		// The list is a fixed size view backed by the array, so later changes to the array's slots
		// show through it. A null array gives an empty iterable.
		return items == null ? Collections.<T> emptyList() : Collections.unmodifiableList(Arrays.asList(items));
	}

	/**
	 * The remaining items of an iterator, read once and kept.
	 */
	public static <T> Iterable<T> iterable(final Iterator<T> items) {
		final List<T> list = new ArrayList<T>();
		// A null iterator gives an empty list. The iterator is used up here, once, and not again
		// on each iteration.
		while (items != null && items.hasNext()) {
			list.add(items.next());
		}
		return list;
	}

	public static <T> Iterable<T> iterable(final Enumeration<T> items) {
		return iterable(items == null ? null : items.asIterator());
	}

	public static String join(final Iterable<?> items, final String separator) {
		final StringBuilder b = new StringBuilder();
		if (items != null) {
			final Iterator<?> i = items.iterator();
			while (i.hasNext()) {
				b.append(i.next());
				// The separator goes only between items. For example, a, b and c joined with ", "
				// give "a, b, c". A null or empty source gives an empty string.
				if (i.hasNext()) {
					b.append(separator);
				}
			}
		}
		return b.toString();
	}

	/**
	 * The items of each iterable in turn.
	 */
	@SafeVarargs
	public static <T> Iterable<T> merge(final Iterable<? extends T>... iterables) {
		// On each iteration, every given iterable is mapped to a new iterator and the iterators
		// are chained by Iterators.sequence, which skips the empty ones.
		return () -> Iterators.<T> sequence(Iterators.transform(Arrays.asList(iterables).iterator(),
				(Iterable<? extends T> x) -> x.iterator()));
	}

	public static boolean nullOrEmpty(final Iterable<?> items) {
		// Makes a new iterator just to see whether there is at least one item.
		return items == null || !items.iterator().hasNext();
	}

	public static <T> TailedIterable<T> reverse(final Iterable<T> items) {
		final List<T> list = new ArrayList<T>();
		add(list, items);
		Collections.reverse(list);
		return new TailedIterable<T>() {
			@Override
			public Iterator<T> iterator() {
				// Wrapped so that callers cannot remove items from the reversed copy through its
				// iterator.
				return Collections.unmodifiableList(list).iterator();
			}

			@Override
			public T first() {
				return list.isEmpty() ? null : list.get(0);
			}

			@Override
			public T last() {
				return list.isEmpty() ? null : list.get(list.size() - 1);
			}

			@Override
			public String toString() {
				return list.toString();
			}
		};
	}

	public static <T> Iterable<T> select(final Iterable<T> items, final Selector<? super T> selector) {
		return () -> Iterators.select(items.iterator(), selector);
	}

	public static int size(final Iterable<?> items) {
		if (items == null) {
			return 0;
		}
		// A Collection reports its own size; any other iterable is stepped through to count its
		// items.
		if (items instanceof Collection) {
			return ((Collection<?>) items).size();
		}
		int size = 0;
		for (final Iterator<?> i = items.iterator(); i.hasNext(); i.next()) {
			++size;
		}
		return size;
	}

	public static <T> Iterable<T> sort(final Iterable<T> items, final Comparator<? super T> comparator) {
		final List<T> list = new ArrayList<T>();
		add(list, items);
		// List.sort is stable, so items the comparator finds equal keep their source order.
		list.sort(comparator);
		return list;
	}

	/**
	 * All the items but the first.
	 */
	public static <T> Iterable<T> subsequent(final Iterable<T> items) {
		return () -> {
			final Iterator<T> i = items.iterator();
			// An empty source stays empty. The first item is skipped again on each new iteration.
			if (i.hasNext()) {
				i.next();
			}
			return i;
		};
	}

	public static <F, T> Iterable<T> transform(final Iterable<F> items, final Transform<? super F, ? extends T> transform) {
		// The transform runs on each item as it is read, every time the result is iterated.
		return () -> Iterators.transform(items.iterator(), transform);
	}
}
