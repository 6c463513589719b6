/*
 * Handles a forwarded request through a GET-style call on request and response, which may throw
 * servlet or I/O exceptions.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface ForwardedRequests {
	public abstract void get(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
