package oracle.dbtools.common.util;

/**
 * Tells where an iterator stands.
 */
public interface IteratorState {

	/**
	 * True until the first element has been taken.
	 */
	boolean beforeNext();
}
