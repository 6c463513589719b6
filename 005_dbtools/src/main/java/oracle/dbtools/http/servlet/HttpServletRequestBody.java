/*
 * Wraps a request's body in a stream that calls getInputStream only when it is first read or asked
 * for available bytes. Every read goes to that cached stream. Closing it before any read leaves
 * the request's stream unopened.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * The body of a request as a stream, opening the request's input stream only when first read.
 */
public class HttpServletRequestBody extends InputStream {

	public HttpServletRequestBody(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public int read() throws IOException {
		return body().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return body().read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return body().available();
	}

	@Override
	public void close() throws IOException {
		// Closes only a stream that was already opened, so closing never opens the body just to
		// close it.
		if (body != null) {
			body.close();
		}
	}

	private InputStream body() throws IOException {
		if (body == null) {
			// Cached after the first call, so all later reads continue the same stream.
			body = request.getInputStream();
		}
		return body;
	}

	private final HttpServletRequest request;
	private InputStream body;
}
