package oracle.dbtools.common.functions;

/**
 * Something that has a state indicating if the instance is valid or not. It can
 * also be used to tunnel an error to provide a future value.
 * 
 */
public interface HasValidity<T> extends CheckedSupplier<T> {
	/**
	 * The error, if available, whose <code>type</code> is expected.
	 * 
	 * @return The error or <code>null</code> if no error
	 * @see #errorAs(Class)
	 */
	Throwable error();

	/**
	 * Casts the error to the expected type.
	 * 
	 * @param <E>               The expected error type.
	 * @param expectedErrorType The expected error type.
	 * @return The error.
	 */
	public default <E extends Throwable> E errorAs(Class<E> expectedErrorType) {
		// Returns null when there is no error, since Class.cast accepts null; a mismatched type
		// throws ClassCastException.
		final Throwable error = error();
		return expectedErrorType.cast(error);
	}

	/**
	 * The validity of the object.
	 * 
	 * @return The state of this object.
	 */
	Validity validity();

	/**
	 * Determine if this object is valid.
	 * 
	 * @return If the object is valid.
	 */
	public default boolean isValid() {
		// Relies on validity() never returning null.
		return validity().isValid();
	}
}
