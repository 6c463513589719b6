/*
 * Builds a standalone HttpServletRequest for requests the program issues itself, from a method, a
 * base URI, a relative path, a body stream and header name/value pairs. The constructor fixes the
 * request URI and the context path once. Path info and parameters are re-derived on each call by
 * building a UriRequest from this request's own getters, so parameters come only from the query
 * string, never from the body. Attributes live in a mutable map held by the instance. startAsync
 * ties the request to a SyntheticHttpResponse, which is kept in the package-visible response
 * field.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * A request made by the program itself rather than received from a client: a method, a path
 * resolved against a base URI (whose path is the context path), headers and a body.
 */
class SyntheticRequest implements ImmutableHttpServletRequest, HasServletConfig {

	/**
	 * Delegates with no servlet config, so getServletContext returns null for requests built this
	 * way.
	 */
	SyntheticRequest(String method, URI base, String path, InputStream body, String... headerPairs) {
		this(null, method, base, path, body, headerPairs);
	}

	SyntheticRequest(ServletConfig servletConfig, String method, URI base, String path, InputStream body, String... headerPairs) {
		this.servletConfig = servletConfig;
		this.method = method;
		String basePath = base.getRawPath();
		URI dir = basePath == null || basePath.endsWith("/") ? base : base.resolve(basePath + "/");
		// A leading slash is dropped so the path resolves below the base directory rather than
		// from the host root.
		this.uri = dir.resolve(path.startsWith("/") ? path.substring(1) : path);
		String contextPath = base.getRawPath() == null ? "" : base.getRawPath();
		// One trailing slash is removed from the context path: "/ctx/" becomes "/ctx", and a base
		// path of "/" becomes "", the servlet form of the root context.
		this.contextPath = contextPath.endsWith("/") ? contextPath.substring(0, contextPath.length() - 1) : contextPath;
		this.body = body;
		this.headers = Entities.headers(headerPairs);
	}

	@Override
	public HttpServletRequestBuilder modify() {
		return HttpRequestComponents.from(this).modify();
	}

	@Override
	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object o) {
		if (o == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, o);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public String getCharacterEncoding() {
		// With no explicit encoding, the charset is read from Content-Type: the text after
		// "charset=" (8 characters, matched case-insensitively), with quotes removed and trimmed,
		// so "text/plain; Charset=\"UTF-8\"" gives UTF-8.
		if (characterEncoding == null) {
			String type = getContentType();
			int i = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
			return i == -1 ? null : type.substring(i + 8).replace("\"", "").trim();
		}
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		// The name is not checked here; an unknown charset only fails when getReader builds its
		// InputStreamReader, which throws UnsupportedEncodingException.
		characterEncoding = env;
	}

	@Override
	public int getContentLength() {
		return (int) getContentLengthLong();
	}

	@Override
	public long getContentLengthLong() {
		String length = getHeader(HttpHeader.CONTENT_LENGTH.text());
		// A missing Content-Length header gives -1; a non-numeric value throws
		// NumberFormatException.
		return length == null ? -1 : Long.parseLong(length.trim());
	}

	@Override
	public String getContentType() {
		return getHeader(HttpHeader.CONTENT_TYPE.text());
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Each call wraps the same body stream, so bytes read through one wrapper or through
		// getReader are gone for the others. finished turns true only once a read reports end of
		// stream, and isReady is always true because reads block on the underlying stream.
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				int b = body.read();
				finished = b == -1;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = body.read(b, off, len);
				finished = n == -1;
				return n;
			}

			@Override
			public boolean isFinished() {
				return finished;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException();
			}

			private boolean finished;
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		// Falls back to UTF-8 when neither setCharacterEncoding nor a Content-Type charset
		// supplies an encoding.
		return new BufferedReader(new InputStreamReader(body, encoding == null ? StandardCharsets.UTF_8.name() : encoding));
	}

	@Override
	public String getParameter(String name) {
		// Parameters come only from the query string, parsed again on every call through a freshly
		// built UriRequest.
		return uriRequest().getQueryParameters().get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(uriRequest().getQueryParameters().keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		Collection<String> values = uriRequest().getQueryParameters().values(name);
		// An absent name gives null rather than an empty array, as the servlet API specifies.
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A new mutable map is built on each call, so changes to it do not reach the request.
		Map<String, String[]> map = new LinkedHashMap<>();
		for (String name : uriRequest().getQueryParameters().keySet()) {
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	@Override
	public String getProtocol() {
		return "HTTP/1.1";
	}

	@Override
	public String getScheme() {
		return uri.getScheme();
	}

	@Override
	public String getServerName() {
		return uri.getHost();
	}

	@Override
	public int getServerPort() {
		return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	@Override
	public String getRemoteAddr() {
		return "127.0.0.1";
	}

	@Override
	public String getRemoteHost() {
		return "localhost";
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(getLocale()));
	}

	@Override
	public boolean isSecure() {
		return "https".equalsIgnoreCase(uri.getScheme());
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	@Override
	@Deprecated
	public String getRealPath(String path) {
		return null;
	}

	@Override
	public int getRemotePort() {
		return 0;
	}

	@Override
	public String getLocalName() {
		return getServerName();
	}

	@Override
	public String getLocalAddr() {
		return "127.0.0.1";
	}

	@Override
	public int getLocalPort() {
		return getServerPort();
	}

	@Override
	public ServletContext getServletContext() {
		return servletConfig == null ? null : servletConfig.getServletContext();
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		// When no response is attached yet, HttpResponses supplies one for this request before
		// async starts.
		return startAsync(this, response == null ? HttpResponses.getInstance().response(this) : response);
	}

	/**
	 * The response given becomes the one {@link HttpResponses#response(HttpServletRequest)} gives for this request.
	 */
	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
		// Any response other than a SyntheticHttpResponse fails this cast with ClassCastException.
		// The servletRequest argument is not used; the context always wraps this request.
		response = (SyntheticHttpResponse) servletResponse;
		asyncContext = new SyntheticAsyncContext(this, response);
		return asyncContext;
	}

	@Override
	public boolean isAsyncStarted() {
		// Stays true once startAsync has run, since nothing clears asyncContext.
		return asyncContext != null;
	}

	@Override
	public boolean isAsyncSupported() {
		return true;
	}

	@Override
	public AsyncContext getAsyncContext() {
		if (asyncContext == null) {
			throw new IllegalStateException("Asynchronous processing has not started");
		}
		return asyncContext;
	}

	@Override
	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public Cookie[] getCookies() {
		return null;
	}

	@Override
	public long getDateHeader(String name) {
		String value = getHeader(name);
		// The header must be an RFC 1123 date such as "Tue, 3 Jun 2008 11:05:30 GMT" and gives
		// epoch milliseconds; other formats throw DateTimeParseException.
		return value == null ? -1 : java.time.ZonedDateTime.parse(value, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	}

	@Override
	public String getHeader(String name) {
		return headers.get(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		final java.util.Collection<String> values = headers.values(name);
		// A null from headers.values is turned into an empty enumeration.
		return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(headers.headerNames());
	}

	@Override
	public int getIntHeader(String name) {
		String value = getHeader(name);
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getPathInfo() {
		// Decoded path info is whatever follows the context path in the request URI: context
		// "/ctx" and URI path "/ctx/api/x" give "/api/x". Because getServletPath is always "", the
		// whole remainder counts as path info.
		return uriRequest().getPathInfo();
	}

	@Override
	public String getPathTranslated() {
		return null;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public String getQueryString() {
		// Returned still percent-encoded, as taken from the URI.
		return uri.getRawQuery();
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public String getRequestedSessionId() {
		return null;
	}

	@Override
	public String getRequestURI() {
		return uri.getRawPath();
	}

	@Override
	public StringBuffer getRequestURL() {
		// Built from scheme, raw authority and raw path; the query string is left out.
		return new StringBuffer(uri.getScheme()).append("://").append(uri.getRawAuthority()).append(uri.getRawPath());
	}

	@Override
	public String getServletPath() {
		return "";
	}

	@Override
	public HttpSession getSession(boolean create) {
		return null;
	}

	@Override
	public HttpSession getSession() {
		return null;
	}

	@Override
	public String changeSessionId() {
		throw new IllegalStateException("No session");
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public boolean authenticate(HttpServletResponse response) {
		return false;
	}

	@Override
	public void login(String username, String password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void logout() {
	}

	@Override
	public Collection<Part> getParts() {
		return Collections.emptyList();
	}

	@Override
	public Part getPart(String name) {
		return null;
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return method + " " + uri;
	}

	private UriRequest uriRequest() {
		// Always built from this request's getters; an attribute stored under
		// UriRequest.URI_REQUEST_ATTRIBUTE is not consulted here.
		return UriRequest.builder(this).build();
	}

	private final ServletConfig servletConfig;
	private final String method;
	private final URI uri;
	private final String contextPath;
	private final InputStream body;
	private final EntityHeaders headers;
	/**
	 * Mutable and owned by this request; setAttribute with a null value removes the entry.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	/**
	 * Null until setCharacterEncoding runs; once set, it takes precedence over any Content-Type
	 * charset.
	 */
	private String characterEncoding;
	/**
	 * Assigned by startAsync; a null value means async processing has not started.
	 */
	private AsyncContext asyncContext;
	/* package */ SyntheticHttpResponse response;
}
