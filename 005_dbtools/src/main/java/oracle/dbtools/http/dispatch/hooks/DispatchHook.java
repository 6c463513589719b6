/*
 * A step run before dispatch: returning a request, possibly a replacement, continues processing,
 * while returning null means the hook fully handled the response.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServletResponseException;

public interface DispatchHook {
	HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException;
}
