/*
 * Forwards each call unchanged to the container's HttpServletResponse. The one exception is
 * getOutputStream, which first applies a requested buffer size to the container's response when
 * that size can still take effect.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link HttpServletResponseDelegate} over a container's {@link HttpServletResponse}.
 */
class HttpServletResponseDelegateAdaptor implements HttpServletResponseDelegate {

	HttpServletResponseDelegateAdaptor(HttpServletResponse response) {
		this.response = response;
	}

	@Override
	public boolean isCommitted() {
		return response.isCommitted();
	}

	@Override
	public void addHeader(String name, String value) {
		response.addHeader(name, value);
	}

	@Override
	public void setStatus(int status) {
		response.setStatus(status);
	}

	@Override
	public int getBufferSize() {
		return response.getBufferSize();
	}

	/**
	 * Sets the container's buffer size, where it can still be set, then gives its stream.
	 */
	@Override
	public ServletOutputStream getOutputStream(int bufferSize) throws IOException {
		// The size is applied only when it is positive, differs from the current size, and the
		// response is not committed, because the servlet API rejects setBufferSize once content
		// has been written; a size of -1 keeps the container's own size.
		if (bufferSize > 0 && bufferSize != response.getBufferSize() && !response.isCommitted()) {
			response.setBufferSize(bufferSize);
		}
		return response.getOutputStream();
	}

	@Override
	public void flushBuffer() throws IOException {
		response.flushBuffer();
	}

	@Override
	public void reset() {
		response.reset();
	}

	@Override
	public void resetBuffer() {
		response.resetBuffer();
	}

	private final HttpServletResponse response;
}
