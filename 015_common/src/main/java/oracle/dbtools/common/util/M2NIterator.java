package oracle.dbtools.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Turns a sequence of M values into a sequence of N values: each source value is handed to
 * {@link #process(Object)}, which emits zero or more values with {@link #add(Object)}.
 */
public abstract class M2NIterator<M, N> implements Iterator<N> {

	protected M2NIterator(final Iterator<M> source) {
		this.source = source;
	}

	protected abstract void process(M item);

	/**
	 * Called once when the source is exhausted, may still {@link #add(Object)} values.
	 */
	protected void finished() {
	}

	protected void add(final N item) {
		// Each value is wrapped in a one-element array because ArrayDeque rejects null elements,
		// and emitted values may be null.
		pending.add(new Object[] { item });
	}

	@Override
	public boolean hasNext() {
		// Loops because process may emit nothing. finished runs exactly once after the source is
		// exhausted, and only after that can hasNext report false.
		while (pending.isEmpty()) {
			if (source.hasNext()) {
				process(source.next());
			} else if (!done) {
				done = true;
				finished();
			} else {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public N next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return (N) pending.removeFirst()[0];
	}

	private final Iterator<M> source;
	private final Deque<Object[]> pending = new ArrayDeque<>();
	private boolean done;
}
