/*
 * Handler for error responses that receives the request, the response, the HTTP status code and
 * the causing throwable, and returns a boolean.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface ErrorResponseHandler {
	public abstract boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode,
			Throwable cause) throws ServletException, IOException;
}
