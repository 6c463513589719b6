/*
 * Builds a 503 Service Unavailable error from a cause and reasons, and the base exception sets
 * that status when it is serviced. Constructors without a level use SERVER_ERROR, and those
 * without a cause pass null; all of them end in the Iterable constructor except the Problem one.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.util.Iterables;

/**
 * 503 error mapped to HTTP external error code
 * for Service Unavailable, e.g. when the database can not be reached.
 */
public class ServiceUnavailableException extends ServletResponseException
{
	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(Reason... reasons) {
		this(SERVER_ERROR, null, reasons);
	}

	public ServiceUnavailableException(Throwable cause, Reason... reasons) {
		this(SERVER_ERROR, cause, reasons);
	}

	public ServiceUnavailableException(Level logLevel, Throwable cause, Reason... reasons) {
		this(logLevel, cause, Iterables.iterable(reasons));
	}

	/**
	 * The status is SC_SERVICE_UNAVAILABLE (503), which the base class stores and later sets on
	 * the response.
	 */
	public ServiceUnavailableException(Level logLevel, Throwable cause, Iterable<Reason> reasons) {
		super(HttpServletResponse.SC_SERVICE_UNAVAILABLE, logLevel, cause, reasons);
	}

	/**
	 * Here the status comes from the problem's error code, not from 503.
	 */
	protected ServiceUnavailableException(Problem.Instance problem) {
		super(problem);
	}
}
