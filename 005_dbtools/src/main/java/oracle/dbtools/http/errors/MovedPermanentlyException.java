/*
 * Represents a 301 Moved Permanently redirect logged at the inherited REDIRECT level.
 * ErrorPageFilter creates it when the trailing-slash check returns another location for a failed
 * request.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

/**
 * 301 error mapped to HTTP external error code
 * for Moved Permanently
 */
public class MovedPermanentlyException extends ServletResponseException
{
	/**
	 * Location
	 */
	private final String location;
	
	
	
	private static final long serialVersionUID = -783895037727353510L;

	public MovedPermanentlyException(String location) {
		super(HttpServletResponse.SC_MOVED_PERMANENTLY, REDIRECT);
		this.location = location;
	}
	
	/**
	 * Adds the Location header with the stored target, then returns the result of the base class
	 * service.
	 */
	@Override
	public boolean service(ServletRequest request,
			ServletResponse response) throws ServletException, IOException {
		HttpServletResponse resp = (HttpServletResponse) response;
		resp.addHeader(HttpHeader.LOCATION.text(), location);
		return super.service(request, response);
	}

	/**
	 * Unlike FoundException, this also appends the base class string.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MovedPermanentlyException [location=");
		builder.append(location);
		builder.append(", toString()=");
		builder.append(super.toString());
		builder.append("]");
		return builder.toString();
	}
}
