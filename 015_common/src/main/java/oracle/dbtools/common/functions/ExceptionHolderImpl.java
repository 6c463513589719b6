/*
 * Holds a single exception so callers can test its runtime type with holds and take it back, cast
 * to a chosen type, with as.
 */
package oracle.dbtools.common.functions;

public class ExceptionHolderImpl implements ExceptionHolder {
	private final Exception exception;

	ExceptionHolderImpl(final Exception exception) {
		super();
		this.exception = exception;
	}

	@Override
	public <T extends Exception> T as(Class<T> checkedExceptionType) {
		// Class.cast throws ClassCastException when the held exception is not of the requested
		// type.
		return checkedExceptionType.cast(exception);
	}

	@Override
	public Exception cause() {
		return exception;
	}

	@Override
	public boolean holds(Class<? extends Exception> checkedExceptionType) {
		return checkedExceptionType.isAssignableFrom(exception.getClass());
	}

}
