/*
 * Splits a servlet request into an absolute base URL and a relative path. The base is built from
 * scheme, host, a port left out when it is the default, and the context path. The path carries the
 * query string. documentBase resolves a path against a base and returns the enclosing directory
 * URL.
 */
package oracle.dbtools.rt.web;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.uri.WebURI;
import oracle.dbtools.common.util.URIs;

public abstract class BaseAndPath {
	
	static String documentBase(final String base, final String path) {
		final WebURI context = WebURI.from(base);
		final WebURI absoluteUri = context.resolve(path);
		final WebURI documentBase = absoluteUri.resolve("./");
		return documentBase.toString();
	}
	
	public static String[] baseAndPath(final HttpServletRequest req) {
		try {
			final URI baseUri = new URI(req.getScheme(), null, req.getServerName(), standardPort(req),
					req.getContextPath(), null, null);
			// The base must end in a slash so that relative paths resolve under the context path.
			// A context path of "/" already yields a trailing slash.
			final String base = "/".equals(req.getContextPath()) ? baseUri.toString() : baseUri.toString() + '/';
			String path = req.getRequestURI();
			path = path.substring(req.getContextPath().length()); // Strip off the context path.
			// Add query string to the path.
			final String queryString = req.getQueryString();
			if (queryString != null) {
				path += "?" + queryString;
			}
			// Leading slashes are removed so the path stays relative to base, for example
			// "//a?x=1" becomes "a?x=1".
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			return new String[] {base, path, null};
		} catch (final URISyntaxException e) {
			throw URIs.illegalUri(e);
		}
	}
	
	private static int standardPort(final HttpServletRequest req) {
		int serverPort = req.getServerPort();
		if ("http".equalsIgnoreCase(req.getScheme()) && 80 == serverPort ||
			"https".equalsIgnoreCase(req.getScheme()) && 443 == serverPort) {
			serverPort = -1;
		}
		return serverPort;
	}
	
	private BaseAndPath() {}
}
