/*
 * Abstract base for errors that reveal neither whether access was denied nor whether the resource
 * is missing, keyed by the standard NOT_AUTHORIZED_OR_NOT_FOUND code. A subclass supplies either a
 * level, which yields an instance of the shared PROBLEM using the 13001 product message, or a
 * fully built problem.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.StandardErrorCodes;
import oracle.dbtools.http.HttpErrors;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

/**
 * Error mapped to HTTP external error code
 * that does not give any details about what the problem is
 */
public abstract class NotAuthorizedOrNotFoundException extends ServletResponseException
{
	private static final long serialVersionUID = 9165691306164040224L;
	
	protected NotAuthorizedOrNotFoundException(Level logLevel) {
		this(
			problem(logLevel)
			.instance()
			.using(ERROR)
			.build()
		);
	}

	protected NotAuthorizedOrNotFoundException(Problem.Instance problem) {
		super(problem);
	}
	
	/**
	 * Keeps the shared PROBLEM for Problem.TRACE, its built-in level, and otherwise rebuilds it
	 * with the requested level.
	 */
	private static Problem problem(Level logLevel) {
		return Problem.TRACE == logLevel ? PROBLEM : PROBLEM.modify().logLevel(logLevel).build();
	}
	
	protected static final Problem PROBLEM = Problem
			.builder(StandardErrorCodes.NOT_AUTHORIZED_OR_NOT_FOUND, Problem.TRACE)
			.build();
	
	protected static final ProductErrorMessage ERROR = ProductErrorMessages
			.from(HttpErrors.class, 13001)
			.build();
}
