package oracle.dbtools.common.immutables;

import java.util.Iterator;

/**
 * An iterator that cannot remove elements.
 */
public interface ImmutableIterator<V> extends Iterator<V> {

	/**
	 * Always throws; it is deprecated so that calls are flagged at compile time.
	 */
	@Override
	@Deprecated
	default void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
