package oracle.dbtools.common.util;

/**
 * Implemented by types that can tell whether they hold anything.
 */
public interface MaybeEmpty {

	/**
	 * True when it holds nothing. NullOrEmpty consults this before falling back to iterating.
	 */
	boolean isEmpty();
}
