/*
 * Entity tag services: parsing and creating tags, checking the If-Match or If-None-Match
 * preconditions of a request, and an etag operation taking a request, a response and a resource
 * that serves GET.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract interface EntityTags {
	/**
	 * Standard HTTP header names for conditional requests and for the entity tag of a response.
	 */
	public static final String IF_MATCH = "If-Match";

	public static final String IF_NONE_MATCH = "If-None-Match";

	public static final String ETAG = "ETag";

	public abstract boolean hasPrecondition(HttpServletRequest request);

	public abstract void validatePrecondition(HttpServletRequest request, CharSequence entityTag) throws ServletException;

	public abstract EntityTag parse(CharSequence text);

	public abstract EntityTag entityTag(String value);

	public abstract EntityTag entityTag(HttpServletRequest request, String value);

	public abstract EntityTag.Builder builder();

	public abstract boolean etag(HttpServletRequest request, HttpServletResponse response, HasGetMethod resource)
			throws ServletException, IOException;
}
