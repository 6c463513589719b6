package oracle.dbtools.http.servlet;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.uri.WebURI;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The URI a request was made to, split into scheme, host, port, context path, path info and
 * query parameters. Immutable; {@link #modify()} gives a {@link Builder} for an altered copy.
 * Locations starting with {@code ^/} are resolved against the context path.
 */
public final class UriRequest {

	/**
	 * Request attribute holding the (possibly transformed) {@code UriRequest} of a request.
	 */
	public static final String URI_REQUEST_ATTRIBUTE = UriRequest.class.getName();

	private UriRequest(Builder b) {
		this.scheme = b.scheme;
		this.host = b.host;
		this.port = b.port;
		this.contextPath = b.contextPath;
		this.rawPathInfo = b.rawPathInfo;
		// If the builder's parameter list was touched, the query is rebuilt from it; otherwise the
		// raw query is kept as given.
		this.query = b.query();
	}

	/**
	 * The {@code UriRequest} of the request: the one stored in {@link #URI_REQUEST_ATTRIBUTE}, or
	 * else one built from the request.
	 */
	public static UriRequest uriRequest(HttpServletRequest request) {
		Object existing = request.getAttribute(URI_REQUEST_ATTRIBUTE);
		// A stored instance takes precedence, so a transformed UriRequest set by an earlier stage
		// is what later stages see.
		if (existing instanceof UriRequest) {
			return (UriRequest) existing;
		}
		return builder(request).build();
	}

	public static Builder builder(HttpServletRequest request) {
		Builder b = new Builder();
		b.scheme = request.getScheme();
		b.host = request.getServerName();
		b.port = request.getServerPort();
		// The context path must be set before path(), which strips it as a prefix.
		b.contextPath = request.getContextPath() == null ? "" : request.getContextPath();
		b.path(request.getRequestURI());
		b.query = request.getQueryString();
		return b;
	}

	public static Builder builder(UriRequest uri) {
		Builder b = new Builder();
		b.scheme = uri.scheme;
		b.host = uri.host;
		b.port = uri.port;
		b.contextPath = uri.contextPath;
		b.rawPathInfo = uri.rawPathInfo;
		b.query = uri.query;
		// Recorded so build() can return this same instance when no setter was called.
		b.existing = uri;
		return b;
	}

	public Builder modify() {
		return builder(this);
	}

	public String getScheme() {
		return scheme;
	}

	public String getServerName() {
		return host;
	}

	public int getServerPort() {
		return port;
	}

	public boolean isSecure() {
		return "https".equalsIgnoreCase(scheme);
	}

	/**
	 * @return The host, with the port when it is not the scheme's default
	 */
	public String getHost() {
		// The port is left out when it is the scheme's default or unset. https on 443 gives
		// "example.com"; http on 8080 gives "example.com:8080".
		return defaultPort() ? host : host + ':' + port;
	}

	/**
	 * @return The origin, e.g. {@code https://example.com:8443}
	 */
	public String getOrigin() {
		return scheme + "://" + getHost();
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getRawPathInfo() {
		return rawPathInfo;
	}

	public String getPathInfo() {
		return rawPathInfo == null ? null : URLEncoding.decode(rawPathInfo);
	}

	/**
	 * @return The raw path: context path followed by the raw path info
	 */
	public String getRawPath() {
		return contextPath + (rawPathInfo == null ? "" : rawPathInfo);
	}

	public String getRequestURI() {
		return getRawPath();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(getOrigin()).append(getRawPath());
	}

	public String getQuery() {
		return query;
	}

	public String getQueryString() {
		return query;
	}

	/**
	 * @return The decoded query parameters, in order
	 */
	public MultiMap<String, String> getQueryParameters() {
		ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
		// The query is parsed again on every call; nothing is cached.
		for (String[] p : parse(query)) {
			parameters.add(p[0], p[1]);
		}
		return parameters.build();
	}

	/**
	 * @return The full URI, query string included
	 */
	public URI getURI() {
		return URIs.create(getAbsoluteLocation());
	}

	public WebURI uri() {
		return WebURI.from(getAbsoluteLocation());
	}

	/**
	 * @return The request URI up to and including its last {@code /}, without its query string
	 */
	public URI getBaseURI() {
		String url = getRequestURL().toString();
		return URIs.create(url.substring(0, url.lastIndexOf('/') + 1));
	}

	/**
	 * @return The URI of the context root, always ending in {@code /}
	 */
	public URI getContextPathURI() {
		return URIs.create(getOrigin() + contextPath + '/');
	}

	public String getAbsoluteLocation() {
		return getRequestURL() + (query == null ? "" : "?" + query);
	}

	/**
	 * Resolve a location against this request: {@code ^/x} against the context root, anything else
	 * against the request URI without its query.
	 *
	 * @return The absolute location
	 */
	public String resolveLocation(String location) {
		if (location.startsWith("^/")) {
			return URIs.resolve(getContextPathURI(), location.substring(2)).toASCIIString();
		}
		return URIs.resolve(URIs.create(getRequestURL().toString()), location).toASCIIString();
	}

	@Override
	public boolean equals(Object o) {
		// The context path is compared as well, since one absolute location can split differently
		// between context path and path info. hashCode stays consistent because equal instances
		// share the location.
		return o instanceof UriRequest && getAbsoluteLocation().equals(((UriRequest) o).getAbsoluteLocation())
				&& contextPath.equals(((UriRequest) o).contextPath);
	}

	@Override
	public int hashCode() {
		return getAbsoluteLocation().hashCode();
	}

	@Override
	public String toString() {
		return getAbsoluteLocation();
	}

	private boolean defaultPort() {
		// A port of zero or less counts as unset.
		return port <= 0 || ("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443);
	}

	/**
	 * Decoded name/value pairs of a raw query string.
	 */
	private static List<String[]> parse(String query) {
		List<String[]> pairs = new ArrayList<>();
		if (query != null) {
			// Empty fields, as in "a=1&&b", are skipped, and a field without '=' gets an empty
			// value: "a=1&b" gives (a,1) and (b,"").
			for (String field : query.split("&")) {
				if (!field.isEmpty()) {
					int eq = field.indexOf('=');
					pairs.add(new String[] { URLEncoding.decode(eq == -1 ? field : field.substring(0, eq)),
							eq == -1 ? "" : URLEncoding.decode(field.substring(eq + 1)) });
				}
			}
		}
		return pairs;
	}

	/**
	 * Builds a {@link UriRequest}.
	 */
	public static final class Builder {

		private Builder() {
		}

		/**
		 * @return A new instance, or the one modified if nothing was changed
		 */
		public UriRequest build() {
			// Every setter marks the builder modified, even when it stores the same value, and a
			// modified builder always makes a new instance.
			return existing != null && !modified ? existing : new UriRequest(this);
		}

		public Builder scheme(String scheme) {
			modified = true;
			this.scheme = scheme;
			return this;
		}

		public Builder host(String host) {
			modified = true;
			this.host = host;
			return this;
		}

		public Builder port(int port) {
			modified = true;
			this.port = port;
			return this;
		}

		public Builder contextPath(String contextPath) {
			modified = true;
			this.contextPath = contextPath == null ? "" : contextPath;
			return this;
		}

		public Builder pathInfo(String pathInfo) {
			modified = true;
			this.rawPathInfo = pathInfo;
			return this;
		}

		/**
		 * Set the raw path (context path and path info) of the request.
		 */
		public Builder path(String rawPath) {
			modified = true;
			// Strips the context path by plain prefix match: with context /ctx, /ctx/a leaves /a.
			// An empty remainder becomes null path info.
			if (rawPath != null && rawPath.startsWith(contextPath)) {
				rawPath = rawPath.substring(contextPath.length());
			}
			this.rawPathInfo = rawPath == null || rawPath.isEmpty() ? null : rawPath;
			return this;
		}

		public Builder addParameter(String name, String value) {
			modified = true;
			parameters().add(new String[] { name, value });
			return this;
		}

		public Builder setParameter(String name, String value) {
			modified = true;
			List<String[]> parameters = parameters();
			for (Iterator<String[]> i = parameters.iterator(); i.hasNext();) {
				String[] p = i.next();
				// The first pair with a matching name takes the value and any later matches are
				// removed; a null value removes them all. The value is appended when no pair
				// matched.
				if (p[0].equals(name)) {
					if (value != null) {
						p[1] = value;
						value = null;
					} else {
						i.remove();
					}
				}
			}
			if (value != null) {
				parameters.add(new String[] { name, value });
			}
			return this;
		}

		public Builder removeParameter(String name) {
			modified = true;
			parameters().removeIf(p -> p[0].equals(name));
			return this;
		}

		/**
		 * The absolute location the builder currently describes.
		 */
		@Override
		public String toString() {
			return build().getAbsoluteLocation();
		}

		private List<String[]> parameters() {
			if (parameters == null) {
				// Parsed lazily. Once the list exists, query() regenerates the query string from
				// it.
				parameters = parse(query);
			}
			return parameters;
		}

		private String query() {
			if (parameters == null) {
				return query;
			}
			if (parameters.isEmpty()) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			for (String[] p : parameters) {
				if (b.length() > 0) {
					b.append('&');
				}
				b.append(URLEncoding.encode(p[0]));
				// An empty value is written as a bare name, so "b=" comes back as "b".
				if (p[1] != null && !p[1].isEmpty()) {
					b.append('=').append(URLEncoding.encode(p[1]));
				}
			}
			return b.toString();
		}

		private String scheme;
		private String host;
		private int port;
		/**
		 * Starts empty so path() can strip a prefix even when no context path was given.
		 */
		private String contextPath = "";
		private String rawPathInfo;
		private String query;
		private List<String[]> parameters;
		private UriRequest existing;
		private boolean modified;
	}

	private final String scheme;
	private final String host;
	private final int port;
	private final String contextPath;
	private final String rawPathInfo;
	private final String query;
}
