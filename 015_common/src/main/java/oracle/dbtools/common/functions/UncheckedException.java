/*
 * Wraps a checked exception in a RuntimeException that is also an ExceptionHolder, delegating as,
 * cause and holds to an inner holder built from the same cause. Instances are created only through
 * from.
 */
package oracle.dbtools.common.functions;

public class UncheckedException extends RuntimeException implements ExceptionHolder {
	private final ExceptionHolder holder;

	private UncheckedException(Exception cause) {
		super(cause);
		holder = new ExceptionHolderImpl(cause);
	}

	@Override
	public <T extends Exception> T as(final Class<T> exceptionType) {
		return holder.as(exceptionType);
	}

	@Override
	public Exception cause() {
		return holder.cause();
	}

	@Override
	public boolean holds(final Class<? extends Exception> exceptionType) {
		return holder.holds(exceptionType);
	}

	static UncheckedException from(final Exception checkedException) {
		if (checkedException instanceof UncheckedException) {
			/* already unchecked */
			return (UncheckedException) checkedException;
		}
		// Runtime exceptions are rejected with IllegalArgumentException rather than wrapped; an
		// UncheckedException has already been returned unchanged above.
		if (checkedException instanceof RuntimeException) {
			throw new IllegalArgumentException("Exception must be a checked exception only");
		}
		return new UncheckedException(checkedException);
	}

	private static final long serialVersionUID = 6865841800945822084L;
}
