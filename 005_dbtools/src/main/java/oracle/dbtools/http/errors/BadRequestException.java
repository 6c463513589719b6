/*
 * Builds 400 Bad Request errors from a log level and reasons, with an optional cause, or from a
 * prebuilt problem instance. Constructors that take no level use the inherited TRACE level. The
 * protected constructor that takes only a level turns the shared PROBLEM into an instance that
 * uses the 13003 product error message.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.http.HttpErrors;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

/**
 * 400 error mapped to HTTP external error code
 * for Bad Request errors
 */
public class BadRequestException extends ServletResponseException
{
	private static final long serialVersionUID = 8459677678010300892L;

	public BadRequestException(Level logLevel, Reason... reasons) {
		super(HttpServletResponse.SC_BAD_REQUEST, logLevel, reasons);	
	}
	
	public BadRequestException(Level logLevel, Throwable cause, Reason... reasons) {
		super(HttpServletResponse.SC_BAD_REQUEST, logLevel, cause, reasons);	
	}

	public BadRequestException(Reason... reasons) {
		this(TRACE, reasons);	
	}
	
	public BadRequestException(Throwable cause, Reason... reasons) {
		this(TRACE, cause, reasons);	
	}
	
	protected BadRequestException(Level logLevel) {
		this(
			problem(logLevel)
			.instance()
			.using(ERROR)
			.build()
		);
	}

	protected BadRequestException(Problem.Instance problem) {
		super(problem);
	}
	
	/**
	 * Returns the shared PROBLEM unchanged when the level is Problem.TRACE, the level it was built
	 * with. Any other level, for example WARNING, gives a Problem rebuilt from it with that level.
	 */
	private static Problem problem(Level logLevel) {
		return Problem.TRACE == logLevel ? PROBLEM : PROBLEM.modify().logLevel(logLevel).build();
	}

	protected static final Problem PROBLEM = Problem
			.builder(HttpErrorCodes.BAD_REQUEST, Problem.TRACE)
			.build();

	protected static final ProductErrorMessage ERROR = ProductErrorMessages
			.from(HttpErrors.class, 13003)
			.build();
}
