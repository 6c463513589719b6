/*
 * Builds 500 Internal Server Error exceptions. Given a cause but no level, it uses the inherited
 * SERVER_ERROR level.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * 500 error mapped to HTTP external error code
 * for Internal Server Error
 */
public class InternalServerException extends ServletResponseException
{
	private static final long serialVersionUID = -3227169226665590423L;

	public InternalServerException(Throwable cause, Reason... reasons) {
		this(SERVER_ERROR, cause, reasons);
	}
	
	public InternalServerException(Level level, Throwable cause, Reason... reasons) {
		super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, level, cause, reasons);
	}
	
	/**
	 * Logs at SEVERE and attaches no underlying throwable, since it takes no cause.
	 */
	public InternalServerException(Reason... reasons) {
		super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Level.SEVERE, reasons);
	}
}
