package oracle.dbtools.common.uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

/**
 * The path a web application is deployed at, e.g. {@code /app}; the root context has the empty
 * path.
 */
public final class ContextPath {

	/**
	 * Takes text already normalised by ContextPaths: either empty or starting with a slash, with
	 * no trailing slash.
	 */
	ContextPath(final String path) {
		this.path = path;
	}

	/**
	 * The path, without a trailing slash.
	 */
	public String path() {
		return path;
	}

	/**
	 * The folder named after this context within the given folder ({@code ROOT} for the root
	 * context).
	 */
	public Path resolve(final Path folder) {
		// "/app" gives the folder "app", "/a/b" gives the nested folder "a/b", and the root
		// context gives "ROOT".
		return folder.resolve(path.isEmpty() ? "ROOT" : path.substring(1));
	}

	/**
	 * True when the request path is this context path or lies below it.
	 */
	public boolean matches(final String requestPath) {
		if (requestPath == null) {
			return false;
		}
		// The root context matches every path. "/app" matches "/app" and "/app/x" but not
		// "/apple".
		return path.isEmpty() || requestPath.equals(path) || requestPath.startsWith(path + '/');
	}

	public boolean matches(final HttpServletRequest request) {
		return matches(request.getRequestURI());
	}

	/**
	 * The URI of this context (ending in a slash) on the server the URI is addressed to.
	 */
	public URI uri(final URI requestUri) {
		try {
			return new URI(requestUri.getScheme(), requestUri.getRawAuthority(), path + '/', null, null);
		} catch (final URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ContextPath && ((ContextPath) obj).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}

	private final String path;
}
