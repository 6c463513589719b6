/*
 * Logs request failures through a LogPipe at SEVERE, tagged with the request's tracing context and
 * ECID, and with the tenant when one is present. The thrown error first goes through a
 * ServletResponseExceptionMapper. The mapped result is attached to the record and also checked for
 * a max-sessions condition, which lowers the level to WARNING.
 */
package oracle.dbtools.http.errors;

import java.sql.SQLException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.plugin.api.logging.Log;

public class ErrorLogger
{
	private final LogPipe log;
	
	public ErrorLogger(LogPipe log)
	{
		this.log = log;
	}
	
	public Log log() {
		return log;
	}

	public void log(RequestTracingContext tracingContext, Throwable t)
	{
		// Mapping happens first so that the max-sessions check and the logged throwable both see
		// the mapped error, not the raw one.
		t = ERROR_MAPPER.mapError(t);
		LogMessage.Builder lr = 
			LogMessage.severe()
			.request(tracingContext)
			.ecid(tracingContext.ecid())
			.thrown(t);
		tracingContext.tenant().ifPresent(lr::tenant);
		if (isMaxSessionsExceeded(t)) {
			lr.level(Level.WARNING);
		}
		log.log(lr);		
	}

	/**
	 * Returns true for a pool error whose error is MAX_SESSIONS_EXCEEDED, whether it is thrown
	 * directly or is the direct cause of a ServiceUnavailableException. Also returns true for a
	 * ServiceUnavailableException caused by a SQLException whose error code is 18. Causes nested
	 * deeper than one level are not examined.
	 */
	private boolean isMaxSessionsExceeded(Throwable t)
	{
		if (t instanceof ServiceUnavailableException) {
			ServiceUnavailableException e = (ServiceUnavailableException) t;
			Throwable cause = e.getCause();
			if (cause instanceof ConnectionPoolException) {
				ConnectionPoolException cpe = (ConnectionPoolException)cause;
				if (cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
					return true;
				}
			} else if (cause instanceof SQLException) {
				SQLException se = (SQLException)cause;
				int code = SQLExceptions.getErrorCode(se);
				return MAX_SESSIONS_EXCEEDED == code;
			}
		} else if (t instanceof ConnectionPoolException) {
			ConnectionPoolException cpe = (ConnectionPoolException)t;
			if (cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
				return true;
			}
		} 
		return false;
	}
	
	private int statusCode(Throwable t)
	{
		if (t instanceof ServletResponseException) {
			return ((ServletResponseException)t).statusCode();
		}
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	private String statusMessage(RequestTracingContext tracingContext, 
			Throwable t)
	{
		String message = (t.getMessage() == null ? t.getClass().getName() : t.getMessage());
		String host = tracingContext.host();
		StringBuilder output = new StringBuilder(message.length() + host.length() + 8);
		String method = tracingContext.method();
		output.append(method.substring(0, Math.min(method.length(), 8)));
		output.append(' ');
		output.append(host);
		output.append(' ');
		
		String path = tracingContext.safePath();
		output.append(path);
		int statusCode = statusCode(t);
		output.append(' ');
		output.append(statusCode);
		output.append("\n");
		output.append(message);
		return output.toString();
	}
	

	private static final ServletResponseExceptionMapper ERROR_MAPPER = new ServletResponseExceptionMapper();
	/**
	 * Used only to compare against the error code of a SQLException that directly causes a
	 * ServiceUnavailableException.
	 */
	private static final int MAX_SESSIONS_EXCEEDED = 18;

}
