package oracle.dbtools.common.functions;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Converts checked to unchecked exceptions.
 * 
 */
public abstract class Exceptions {
	private Exceptions() {
		super();
	}

	/**
	 * Converts a checked exception to an unchecked exception. The exception should
	 * be recoverable from the unchecked as an exception holder.
	 * 
	 * @param checkedException The checked exception, which must not be a runtime
	 *                         exception (including Errors)
	 * @return The unchecked exception.
	 */
	public static UncheckedException asUncheckedException(final Exception checkedException) {
		return UncheckedException.from(checkedException);
	}

	/**
	 * Converts an unchecked exception to a holder.
	 * 
	 * @param e The exception to convert.
	 * @return The holder.
	 */
	public static ExceptionHolder from(RuntimeException e) {
		return new ExceptionHolderImpl(getCause(e));
	}

	/**
	 * Converts a throwable to an exception.
	 * 
	 * @param e The throwable.
	 * @return The holder containing the <code>cause()</code>
	 */
	public static ExceptionHolder from(Throwable e) {
		// Dispatches on the runtime type so wrapper exceptions are unwrapped to their real cause.
		// Interrupted and timeout exceptions are held as they are.
		if (e instanceof UncheckedException)
			return from((UncheckedException) e);
		if (e instanceof CompletionException)
			return from((CompletionException) e);
		if (e instanceof ExecutionException)
			return from((ExecutionException) e);
		if (e instanceof InterruptedException)
			return from((InterruptedException) e);
		if (e instanceof TimeoutException)
			return from((TimeoutException) e);
		/* otherwise assume this is a checked exception */
		return new ExceptionHolderImpl((Exception) Exception.class.cast(e));
	}

	/**
	 * Converts an unchecked exception to a holder.
	 * 
	 * @param e The exception to convert.
	 * @return The holder.
	 */
	public static ExceptionHolder from(UncheckedException e) {
		return new ExceptionHolderImpl(getCause(e));
	}

	/**
	 * Unwraps like the other wrapper overloads, so the holder reports the first cause that is not
	 * a wrapper.
	 */
	public static ExceptionHolder from(CompletionException e) {
		return new ExceptionHolderImpl(getCause(e));
	}

	/**
	 * Converts an execution exception to a holder.
	 * 
	 * @param e The exception to convert.
	 * @return The holder.
	 */
	public static ExceptionHolder from(ExecutionException e) {
		return new ExceptionHolderImpl(getCause(e));
	}

	/**
	 * Converts an interrupted exception to a holder.
	 * 
	 * @param e The exception to convert.
	 * @return The holder.
	 */
	public static ExceptionHolder from(InterruptedException e) {
		return new ExceptionHolderImpl(e);
	}

	/**
	 * Converts a timeout exception to a holder.
	 * 
	 * @param e The exception to convert.
	 * @return The holder.
	 */
	public static ExceptionHolder from(TimeoutException e) {
		return new ExceptionHolderImpl(e);
	}

	/**
	 * Skips nested wrappers. For example, an UncheckedException caused by a CompletionException
	 * caused by an IOException yields the IOException. Only causes are unwrapped; e itself is
	 * returned when it has no cause or when every cause is a wrapper whose own cause is null.
	 */
	private static Exception getCause(Throwable e) {
		Throwable ancestor = e.getCause();
		while (null != ancestor) {
			if (ancestor instanceof UncheckedException) {
				ancestor = ancestor.getCause();
			} else if (ancestor instanceof ExecutionException) {
				ancestor = ancestor.getCause();
			} else if (ancestor instanceof CompletionException) {
				ancestor = ancestor.getCause();
			} else {
				break;
			}
		}
		if (null == ancestor) {
			/* assume this is a checked exception */
			return (Exception) Exception.class.cast(e);
		}
		// A cause that is an Error rather than an Exception makes this cast throw
		// ClassCastException.
		return (Exception) Exception.class.cast(ancestor);
	}
}
