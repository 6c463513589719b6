/*
 * Builds 403 Forbidden errors, with an optional cause. Constructors that take no log level default
 * to the inherited AUDIT level.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.Problem;

/**
 * 403 error mapped to HTTP external error code
 * for Forbidden
 */
public class ForbiddenException extends ServletResponseException
{

	private static final long serialVersionUID = 4090861851979509802L;

	public ForbiddenException(Reason... reasons) {
		this(AUDIT, reasons);		
	}

	public ForbiddenException(Throwable cause, Reason... reasons) {
		this(AUDIT, cause, reasons);		
	}

	public ForbiddenException(Level logLevel, Reason... reasons) {
		super(HttpServletResponse.SC_FORBIDDEN, logLevel, reasons);
	}	
	
	public ForbiddenException(Level logLevel, Throwable cause, Reason... reasons) {
		super(HttpServletResponse.SC_FORBIDDEN, logLevel, cause, reasons);
	}	

	/**
	 * Lets subclasses pass a fully built problem instead of a status and reasons.
	 */
	protected ForbiddenException(Problem.Instance problem)
	{
		super(problem);
	}
}
