package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base for iterators that compute their next element on demand: {@link #advance()} returns the
 * next element, or {@code null} (or {@link #eos()}) when there are no more.
 */
public abstract class AbstractIterator<T> implements Iterator<T> {

	protected abstract T advance();

	/**
	 * Marks the end of the iteration.
	 */
	protected final T eos() {
		ended = true;
		return null;
	}

	@Override
	public boolean hasNext() {
		if (!ended && !fetched) {
			next = advance();
			fetched = true;
			if (next == null) {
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
		final T item = next;
		next = null;
		return item;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private boolean ended;
	private boolean fetched;
	private T next;
}
