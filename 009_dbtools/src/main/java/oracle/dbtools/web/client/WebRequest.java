/*
 * Holds an HTTP request bound to the WebClient that made it; every field is final, so a request is
 * never changed in place. WebClient.request starts one through builder(), which wraps a GET
 * request with no ECID or timeouts in a Builder. The Builder copies every field, callers then set
 * method, ECID or timeouts, and build() makes a new WebRequest; modify() goes the other way.
 * call() opens a fresh HttpURLConnection each time, applies the settings, lets the client add its
 * Authorization header, and hands the connection to response(), which post() also uses for token
 * requests made without a client.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * An HTTP request to be made through a {@link WebClient}; each {@link #call()} makes it anew.
 */
public final class WebRequest {

	/**
	 * Collects the request's method, ECID and timeouts.
	 */
	public static final class Builder {

		/**
		 * Copies every field of an existing request, which is how builder() starts from the
		 * defaults and modify() starts from a built request.
		 */
		private Builder(final WebRequest request) {
			this.client = request.client;
			this.method = request.method;
			this.requestUri = request.requestUri;
			this.ecid = request.ecid;
			this.connectionTimeout = request.connectionTimeout;
			this.readTimeout = request.readTimeout;
		}

		public WebRequest build() {
			return new WebRequest(this);
		}

		public Builder connectionTimeout(final TimeDuration connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
			return this;
		}

		/**
		 * Sent in the ECID-Context header, so the server's records can be matched with this call.
		 */
		public Builder ecid(final String ecid) {
			this.ecid = ecid;
			return this;
		}

		public Builder method(final String method) {
			// A null method falls back to GET, and any other is upper-cased, so "post" is sent as
			// POST.
			this.method = method == null ? "GET" : method.toUpperCase();
			return this;
		}

		public Builder readTimeout(final TimeDuration readTimeout) {
			this.readTimeout = readTimeout;
			return this;
		}

		private final WebClient client;
		private TimeDuration connectionTimeout;
		private String ecid;
		private String method;
		private TimeDuration readTimeout;
		private final URI requestUri;
	}

	private WebRequest(final Builder b) {
		this.client = b.client;
		this.method = b.method;
		this.requestUri = b.requestUri;
		this.ecid = b.ecid;
		this.connectionTimeout = b.connectionTimeout;
		this.readTimeout = b.readTimeout;
	}

	static Builder builder(final WebClient client, final URI requestUri) {
		return new Builder(new WebRequest(client, requestUri));
	}

	private WebRequest(final WebClient client, final URI requestUri) {
		this.client = client;
		this.method = "GET";
		this.requestUri = requestUri;
		this.ecid = null;
		this.connectionTimeout = null;
		this.readTimeout = null;
	}

	/**
	 * Makes the request with the client's credentials; the response body is read in full.
	 */
	public WebResponse call() throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) requestUri.toURL().openConnection();
		connection.setRequestMethod(method);
		// Each TimeDuration is narrowed to int milliseconds; when neither is set, the connection
		// keeps its own default timeouts.
		if (connectionTimeout != null)
			connection.setConnectTimeout((int) connectionTimeout.toMillis());
		if (readTimeout != null)
			connection.setReadTimeout((int) readTimeout.toMillis());
		if (ecid != null)
			connection.setRequestProperty(ECID_HEADER, ecid);
		// The Authorization header is set after the other headers and before the connection opens,
		// because request properties cannot be set once it is connected.
		client.authorize(connection);
		return response(this, connection);
	}

	public String ecid() {
		return ecid;
	}

	public String method() {
		return method;
	}

	public Builder modify() {
		return new Builder(this);
	}

	public URI requestUri() {
		return requestUri;
	}

	@Override
	public String toString() {
		return method + " " + requestUri;
	}

	/**
	 * Posts a form or other body and answers the response; used for token requests.
	 */
	static WebResponse post(final URI uri, final String contentType, final byte[] content) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(content);
		}
		// A token post has no WebRequest, so request() on the response it gives is null.
		return response(null, connection);
	}

	private static WebResponse response(final WebRequest request, final HttpURLConnection connection)
			throws IOException {
		try {
			final int status = connection.getResponseCode();
			// A status of 400 or above is read from the error stream, which may be null when there
			// is no body; the body is then empty.
			final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			final byte[] body = stream == null ? new byte[0] : stream.readAllBytes();
			return new WebResponse(request, status, connection.getHeaderField("ETag"),
					connection.getHeaderField("Last-Modified"), body);
		} finally {
			// Disconnecting in finally releases the connection even when reading the status or the
			// body throws.
			connection.disconnect();
		}
	}

	private final WebClient client;
	private final TimeDuration connectionTimeout;
	private final String ecid;
	private final String method;
	private final TimeDuration readTimeout;
	private final URI requestUri;

	private static final String ECID_HEADER = "ECID-Context";
}
