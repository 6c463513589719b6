package oracle.dbtools.injector.impl;

/**
 * Used to determine the number of elements contained in a derived type
 *
 */
interface __HasSize {
	/**
	 * Returns whether or not there are no elements.
	 */
	public boolean isEmpty();

	/**
	 * Returns the number of elements in this type
	 */
	public int size();
}
