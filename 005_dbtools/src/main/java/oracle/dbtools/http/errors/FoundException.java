/*
 * Represents a 302 Found redirect as an exception, logged at the inherited REDIRECT level and
 * carrying the target location.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

/**
 * 302 error mapped to HTTP external error code
 * for Found, aka redirect
 */
public class FoundException extends ServletResponseException
{
	/**
	 * Location
	 */
	private final String location;
	
	
	
	private static final long serialVersionUID = 3677737183894443807L;

	public FoundException(String location) {
		// A null cause means the redirect wraps no underlying error.
		this(location, null);
	}
	
	public FoundException(String location, Throwable cause) {
		super(HttpServletResponse.SC_FOUND, REDIRECT, cause);
		this.location = location;	
	}	
	
	/**
	 * Adds the Location header with the location exactly as given to the constructor, then
	 * delegates to the base class service and returns its result.
	 */
	@Override
	public boolean service(ServletRequest request,
			ServletResponse response) throws ServletException, IOException {
		HttpServletResponse resp = (HttpServletResponse) response;
		resp.addHeader(HttpHeader.LOCATION.text(), location);
		return super.service(request, response);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("FoundException [location=");
		builder.append(location);
		builder.append("]");
		return builder.toString();
	}
}
