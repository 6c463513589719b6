package oracle.dbtools.common.immutables;

/**
 * Marks a type whose instances cannot change once built.
 */
public interface Immutable {

	/**
	 * Accumulates the state of an immutable instance.
	 */
	interface Builder<T> {
		/**
		 * Makes the instance from the state gathered so far.
		 */
		T build();
	}
}
