/*
 * Contract for resources that serve GET, taking a request and a response; EntityTags.etag accepts
 * one as its resource.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface HasGetMethod {
	public abstract void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException;
}
