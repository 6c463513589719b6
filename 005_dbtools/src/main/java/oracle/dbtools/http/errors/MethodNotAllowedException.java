/*
 * Represents a 405 Method Not Allowed error logged at the inherited TRACE level. It keeps the
 * methods the resource accepts so they can be sent in the Allow header.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;

/**
 * 405 error mapped to HTTP external error code
 * 405 Method not allowed
 */
public class MethodNotAllowedException extends ServletResponseException
{
	private final Iterable<String> allowedMethods;

	private static final long serialVersionUID = -7256273910492883113L;

	/**
	 * Constructor for allowed methods
	 * @param allowedMethods
	 */
	public MethodNotAllowedException(Iterable<String> allowedMethods) {
		super(HttpServletResponse.SC_METHOD_NOT_ALLOWED, TRACE);
		this.allowedMethods = allowedMethods;
	}
	
	/**
	 * Varargs form for callers that list methods inline; for example ("GET", "POST") gives the
	 * header value "GET, POST".
	 */
	public MethodNotAllowedException(String ...allowedMethods) {
		this(Iterables.iterable(allowedMethods));
	}
	
	/**
	 * The Allow value joins the stored methods with a comma and a space. It is added before the
	 * call is delegated to the base service.
	 */
	@Override
	public boolean service(ServletRequest request,
			ServletResponse response) throws ServletException, IOException {
		HttpServletResponse resp = (HttpServletResponse) response;
		resp.addHeader(HttpHeader.ALLOW.text(), Iterables.join(allowedMethods, ", "));
		return super.service(request, response);
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MethodNotAllowedException [allowedMethods=");
		builder.append(allowedMethods);
		builder.append("]");
		return builder.toString();
	}
}
