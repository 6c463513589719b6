package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base for iterators that compute their next element on demand: {@link #advance()} returns the
 * next element, or {@link #eos()} when there are no more. Unless nulls are allowed, a
 * {@code null} from {@link #advance()} also ends the iteration.
 */
public abstract class AbstractIterator<T> implements Iterator<T>, IteratorState {

	protected AbstractIterator() {
		this(false, true);
	}

	/**
	 * @param lookAhead compute each next element as soon as the previous one is taken
	 * @param nullEnds a {@code null} from {@link #advance()} ends the iteration; otherwise it is an
	 *            element, and only {@link #eos()} ends the iteration
	 */
	protected AbstractIterator(final boolean lookAhead, final boolean nullEnds) {
		this.lookAhead = lookAhead;
		this.allowNulls = !nullEnds;
	}

	protected abstract T advance();

	/**
	 * Marks the end of the iteration.
	 */
	protected final T eos() {
		// This sets ended before returning null, so the null ends the iteration even when nulls
		// are allowed as elements.
		ended = true;
		return null;
	}

	@Override
	public boolean hasNext() {
		// advance() runs at most once per element: fetched keeps its result until next() takes it,
		// and nothing more is fetched once ended.
		if (!ended && !fetched) {
			next = advance();
			fetched = true;
			if (next == null && !allowNulls) {
				ended = true;
			}
		}
		return !ended;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		fetched = false;
		// started stays true from here on, so beforeNext() is false after the first element is
		// taken.
		started = true;
		++count;
		final T item = next;
		// Clears the reference so the iterator does not keep the taken element reachable.
		next = null;
		// With look ahead the following element is computed now, so ended is already known when
		// the caller next asks.
		if (lookAhead) {
			hasNext();
		}
		return item;
	}

	@Override
	public boolean beforeNext() {
		return !started;
	}

	/**
	 * How many elements {@link #next()} has given so far.
	 */
	protected int nextCount() {
		return count;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private final boolean lookAhead;
	private final boolean allowNulls;
	private int count;
	private boolean started;
	private boolean ended;
	private boolean fetched;
	private T next;
}
