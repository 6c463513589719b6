/*
 * Static helpers that wrap, filter, chain, map, compare and drain Iterators. The wrappers returned
 * by select, sequence, transform, enumeration and alsoClose take items from their source only as
 * they are advanced. select is built on AbstractIterator. alsoClose closes the source and any
 * extra resources either when it runs out of items or when it is closed directly.
 */
package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Operations on {@link Iterator}s.
 */
public final class Iterators {

	private Iterators() {
	}

	/**
	 * Maps null to null rather than to the text null.
	 */
	public static final Transform<Object, String> AS_STRING = x -> x == null ? null : x.toString();

	public static <T> void add(final Collection<? super T> target, final Iterator<? extends T> items) {
		while (items.hasNext()) {
			target.add(items.next());
		}
	}

	/**
	 * Adds the remaining items; when {@code close} is true the iterator is closed afterwards if it
	 * can be.
	 */
	public static <T> void add(final Collection<? super T> target, final Iterator<? extends T> items, final boolean close) {
		try {
			add(target, items);
		} finally {
			if (close) {
				closeQuietly(items);
			}
		}
	}

	static void closeQuietly(final Object resource) {
		// Objects that cannot be closed are left alone, and any exception from close is swallowed.
		if (resource instanceof AutoCloseable) {
			try {
				((AutoCloseable) resource).close();
			} catch (final Exception e) {
				// nothing more can be done
			}
		}
	}

	/**
	 * An iterator that also closes the given resources (those that can be closed) once it is
	 * exhausted, or when closed.
	 */
	public static <T> CloseableIterator<T> alsoClose(final Iterator<T> items, final Object... resources) {
		return new CloseableIterator<T>() {
			@Override
			public boolean hasNext() {
				// Reaching the end closes everything at once. hasNext cannot throw a checked
				// exception, so an IOException from closing is wrapped in an
				// IllegalStateException.
				final boolean more = items.hasNext();
				if (!more) {
					try {
						close();
					} catch (final IOException e) {
						throw new IllegalStateException(e);
					}
				}
				return more;
			}

			@Override
			public T next() {
				return items.next();
			}

			@Override
			public void close() throws IOException {
				// Closing happens at most once, so calling hasNext again at the end, or closing
				// after the end, does nothing more.
				if (closed) {
					return;
				}
				closed = true;
				if (items instanceof AutoCloseable && items != this) {
					close((AutoCloseable) items);
				}
				// Resources are closed in the order given; any that are not AutoCloseable,
				// including nulls, are skipped.
				for (final Object r : resources) {
					if (r instanceof AutoCloseable) {
						close((AutoCloseable) r);
					}
				}
			}

			private void close(final AutoCloseable r) throws IOException {
				try {
					if (r != null) {
						r.close();
					}
				} catch (final IOException | RuntimeException e) {
					// IOExceptions and runtime exceptions pass through unchanged; other checked
					// exceptions are wrapped in an IOException to fit close's signature.
					throw e;
				} catch (final Exception e) {
					throw new IOException(e);
				}
			}

			private boolean closed;
		};
	}

	/**
	 * An iterator that can release what it reads from.
	 */
	public interface CloseableIterator<T> extends Iterator<T>, Closeable {
	}

	public static <T> Iterator<T> empty() {
		return Collections.emptyIterator();
	}

	public static <T> Enumeration<T> enumeration(final Iterator<T> items) {
		return new Enumeration<T>() {
			@Override
			public boolean hasMoreElements() {
				return items.hasNext();
			}

			@Override
			public T nextElement() {
				return items.next();
			}
		};
	}

	public static boolean equals(final Iterator<?> a, final Iterator<?> b) {
		while (a.hasNext()) {
			if (!b.hasNext()) {
				return false;
			}
			final Object x = a.next();
			final Object y = b.next();
			// Two elements match when both are null or when equals holds.
			if (x == null ? y != null : !x.equals(y)) {
				return false;
			}
		}
		// Equal only if b ends exactly where a does. For example, [1, 2] against [1, 2, 3] is
		// false.
		return !b.hasNext();
	}

	@SafeVarargs
	public static <T> Iterator<T> iterator(final T... items) {
		// A null array gives an empty iterator; otherwise the iterator runs over the array itself.
		return items == null ? Collections.<T> emptyIterator() : Arrays.asList(items).iterator();
	}

	public static <T> Iterator<T> iterator(final Enumeration<T> items) {
		return items == null ? Collections.<T> emptyIterator() : items.asIterator();
	}

	public static <T> Iterator<T> iterator(final Iterable<T> items) {
		return items == null ? Collections.<T> emptyIterator() : items.iterator();
	}

	public static String join(final Iterator<?> items, final String separator) {
		final StringBuilder b = new StringBuilder();
		while (items.hasNext()) {
			b.append(items.next());
			if (items.hasNext()) {
				b.append(separator);
			}
		}
		return b.toString();
	}

	public static <T> T nextOrNull(final Iterator<T> items) {
		return items.hasNext() ? items.next() : null;
	}

	public static <T> Iterator<T> select(final Iterator<T> items, final Selector<? super T> selector) {
		return new AbstractIterator<T>() {
			@Override
			protected T advance() {
				while (items.hasNext()) {
					final T item = items.next();
					if (Boolean.TRUE.equals(selector.apply(item))) {
						// A selected null ends the iteration here, just as running out of source
						// items does.
						return item == null ? eos() : item;
					}
				}
				return eos();
			}
		};
	}

	/**
	 * The items of each iterator in turn.
	 */
	public static <T> Iterator<T> sequence(final Iterator<? extends Iterator<? extends T>> iterators) {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				// Moves past empty inner iterators until one has an item or none are left. current
				// starts out empty, so the first call takes the first inner iterator.
				while (!current.hasNext() && iterators.hasNext()) {
					current = iterators.next();
				}
				return current.hasNext();
			}

			@Override
			public T next() {
				// Calling hasNext first moves on to the next inner iterator that has an item.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return current.next();
			}

			private Iterator<? extends T> current = Collections.emptyIterator();
		};
	}

	public static <F, T> Iterator<T> transform(final Iterator<F> items, final Transform<? super F, ? extends T> transform) {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return items.hasNext();
			}

			@Override
			public T next() {
				// The transform is applied on each call to next, with no caching, so it runs once
				// for each item read.
				return transform.apply(items.next());
			}

			@Override
			public void remove() {
				// Removal goes to the source and removes the source item behind the last mapped
				// one.
				items.remove();
			}
		};
	}
}
