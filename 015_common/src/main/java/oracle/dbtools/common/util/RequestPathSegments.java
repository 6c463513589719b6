package oracle.dbtools.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The segments of a request's path below its context path.
 */
public final class RequestPathSegments {

	private RequestPathSegments() {
	}

	/**
	 * The first segment of the path below the context path, {@code null} if there is none: for
	 * {@code /app/hr/emp/} under {@code /app} it is {@code hr}.
	 */
	public static String firstSegment(final HttpServletRequest request) {
		final String uri = request.getRequestURI();
		final String context = request.getContextPath();
		String path = uri == null ? "" : uri;
		if (context != null && path.startsWith(context)) {
			path = path.substring(context.length());
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		final int slash = path.indexOf('/');
		final String segment = slash == -1 ? path : path.substring(0, slash);
		return segment.isEmpty() ? null : segment;
	}
}
