/*
 * Mutable fluent builder that collects cookie fields and passes them to HttpResponseCookieImpl on
 * build; forRequest derives the path from the request's context path.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

class HttpResponseCookieBuilder implements HttpResponseCookie.Builder {

	@Override
	public HttpResponseCookie build() {
		return new HttpResponseCookieImpl(name, value, maxAge, domain, path, sameSite);
	}

	@Override
	public HttpResponseCookie.Builder domain(String domain) {
		this.domain = domain;
		return this;
	}
	
	@Override
	public HttpResponseCookie.Builder forRequest(HttpServletRequest request) {
		final UriRequest	uri = UriRequest.uriRequest(request);
		final StringBuilder	path = new StringBuilder();
		
		path.append(uri.getContextPath());
		// An empty context path becomes "/", and a missing trailing slash is added, so the path
		// counted below always ends with a slash.
		if (path.length() == 0 || '/' != path.charAt(path.length() - 1)) {
			path.append('/');
		}
		
		// Limit the path to its first segment
		int occurrences = 0;
		for (char ch : path.toString().toCharArray()) {
		    if (ch == '/') 
		        occurrences++;
		}
		String	strippedPath;
		// More than two slashes means more than one segment, and the path is cut after the first
		// one. For example, "/ords/app/" has three slashes and becomes "/ords/", while "/ords/" is
		// kept as it is.
		if (occurrences > 2) {
			strippedPath = path.toString().substring(0, path.toString().indexOf("/", 1) +1);
		} else {
			strippedPath = path.toString();
		}
		uri.getURI().getHost();

		return path(strippedPath);
	}

	@Override
	public HttpResponseCookie.Builder maxAge(long maxAge) {
		this.maxAge = maxAge;
		return this;
	}

	@Override
	public HttpResponseCookie.Builder name(String name) {
		this.name = name;
		return this;
	}

	@Override
	public HttpResponseCookie.Builder path(String path) {
		this.path = path;
		return this;
	}

	@Override
	public HttpResponseCookie.Builder sameSite(HttpResponseCookie.SameSite sameSite) {
		this.sameSite = sameSite;
		return this;
	}

	@Override
	public HttpResponseCookie.Builder value(String value) {
		this.value = value;
		return this;
	}

	/**
	 * Stays -1 unless maxAge is called; name, path, sameSite, value and domain stay null until
	 * set.
	 */
	private long maxAge = -1;
	private String	name, path;
	private HttpResponseCookie.SameSite sameSite;
	private String	value;
	private String domain;
}
