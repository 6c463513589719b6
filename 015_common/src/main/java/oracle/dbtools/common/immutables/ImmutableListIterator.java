/*
 * Makes the list-changing operations throw UnsupportedOperationException, so implementations need
 * to supply only navigation.
 */
package oracle.dbtools.common.immutables;

import java.util.ListIterator;

/**
 * A list iterator that cannot change the list.
 */
public interface ImmutableListIterator<V> extends ListIterator<V>, ImmutableIterator<V> {

	/**
	 * Redeclared because ListIterator declares remove abstract while ImmutableIterator supplies a
	 * default; the interface must settle that clash.
	 */
	@Override
	@Deprecated
	default void remove() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	default void set(final V e) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	default void add(final V e) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
