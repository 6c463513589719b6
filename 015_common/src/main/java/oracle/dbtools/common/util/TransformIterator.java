package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * An iterator giving the transformed elements of another; closing it closes the other if it can
 * be closed.
 */
public class TransformIterator<F, T> implements Iterator<T>, IteratorState, Closeable {

	public TransformIterator(final Iterator<F> items, final Transform<? super F, ? extends T> transform) {
		this.items = items;
		this.transform = transform;
	}

	@Override
	public boolean hasNext() {
		return items.hasNext();
	}

	@Override
	public T next() {
		final F item = items.next();
		started = true;
		return transform.apply(item);
	}

	@Override
	public boolean beforeNext() {
		return !started;
	}

	@Override
	public void close() throws IOException {
		if (items instanceof AutoCloseable) {
			try {
				((AutoCloseable) items).close();
			} catch (final IOException | RuntimeException e) {
				throw e;
			} catch (final Exception e) {
				throw new IOException(e);
			}
		}
	}

	private final Iterator<F> items;
	private final Transform<? super F, ? extends T> transform;
	private boolean started;
}
