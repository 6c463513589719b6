/*
 * Adds PATCH handling, for which HttpServlet has no doPatch; the PATCH constant gives the method
 * name to compare against.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface SupportsPatch {
	public static final String PATCH = "PATCH";

	public abstract void doPatch(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException;
}
