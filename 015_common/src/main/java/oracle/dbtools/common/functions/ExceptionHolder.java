package oracle.dbtools.common.functions;

/**
 * Gives a uniform view of a wrapped exception so callers can test for and recover the original
 * checked type.
 */
public interface ExceptionHolder {
	/**
	 * Converts a holder to the given exception type.
	 * 
	 * @param exceptionType The checked exception type.
	 * @return An instance of the checked exception from the holder.
	 */
	<T extends Exception> T as(final Class<T> exceptionType);

	/**
	 * Gets the cause represented by the holder.
	 * 
	 * @return The cause.
	 */
	Exception cause();

	/**
	 * Determines if the holder contains an exception of the given type.
	 * 
	 * @param exceptionType The required exception type.
	 * @return If the holder holds an exception of the given type.
	 */
	boolean holds(final Class<? extends Exception> exceptionType);
}
