package oracle.dbtools.web.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;

/**
 * The status and body of a response, with its entity version taken from the ETag
 * and Last-Modified headers.
 */
public final class WebResponse implements HasHttpEntityVersion {

	WebResponse(final WebRequest request, final int status, final String etag, final String lastModified,
			final byte[] body) {
		this.request = request;
		this.status = status;
		// Either header may be null when the server did not send it.
		this.entityVersion = HttpEntityVersion.of(etag, lastModified);
		this.body = body;
	}

	public InputStream body() {
		// Each call gives a fresh stream from the start, so the body can be read more than once.
		return new ByteArrayInputStream(body);
	}

	@Override
	public HttpEntityVersion entityVersion() {
		return entityVersion;
	}

	public WebRequest request() {
		return request;
	}

	public int status() {
		return status;
	}

	/**
	 * The status line and the body as text.
	 */
	@Override
	public String toString() {
		// The body is decoded as UTF-8 whatever charset the response declared.
		return status + " " + new String(body, StandardCharsets.UTF_8);
	}

	private final byte[] body;
	private final HttpEntityVersion entityVersion;
	private final WebRequest request;
	private final int status;
}
