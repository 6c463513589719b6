/*
 * Holds the status and headers in a builder until the body's first byte is written, the buffer is
 * flushed, or a redirect is sent. commitHeaders then passes the headers through each listener in
 * the order added, and sends the status and resulting headers to the delegate. After that, status,
 * header and content type setters are ignored. getWriter wraps the same Output stream, so both the
 * writer and the stream lead to one commit.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.ords.embed.http.HeaderName;

/**
 * A response that keeps its status and headers to itself until the first byte of the body is
 * written or the buffer is flushed. At that point the {@link ServletResponseListener}s may rewrite
 * the headers, which are then passed on to the {@link HttpServletResponseDelegate}.
 */
public class NormalizedServletResponse implements HttpServletResponse, ServletResponseState {

	public NormalizedServletResponse(HttpServletRequest request, ContentTypes contentTypes, HttpServletResponseDelegate delegate) {
		this.request = request;
		this.contentTypes = contentTypes;
		this.delegate = delegate;
	}

	protected HttpServletResponseDelegate delegate() {
		return delegate;
	}

	@Override
	public ServletResponseState addListener(ServletResponseListener listener) {
		// Listeners run only at commit, so one added after the commit never runs; the method
		// returns this for chaining.
		listeners.add(listener);
		return this;
	}

	/**
	 * @return The headers set so far
	 */
	public EntityHeaders getHeaders() {
		return headers.build();
	}

	@Override
	public String getHeader(String key) {
		return headers.build().get(key);
	}

	@Override
	public Collection<String> getHeaderNames() {
		List<String> names = new ArrayList<>();
		for (HeaderName name : headers.build().keySet()) {
			names.add(name.toString());
		}
		return names;
	}

	@Override
	public Collection<String> getHeaders(String key) {
		return headers.build().values(key);
	}

	@Override
	public int getStatus() {
		return status;
	}

	/**
	 * True while an error status is set and no body has been written for it (the writer's text is
	 * flushed to the stream first).
	 */
	@Override
	public boolean requiresResponseBody() {
		// Text held in the writer must reach Output first, because bodyWritten is set only when
		// Output opens its target; otherwise text written through the writer would look like a
		// missing body.
		if (writer != null) {
			writer.flush();
		}
		// Example: status 404 with nothing written gives true; once any byte reaches the stream,
		// or the stream is closed, it gives false.
		return status >= 400 && !bodyWritten && !delegate.isCommitted();
	}

	@Override
	public void addCookie(Cookie cookie) {
		// Example: name "id", value "7", path "/", default max age -1 gives "id=7; Path=/";
		// Max-Age is added only for values of 0 or more.
		StringBuilder b = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
		if (cookie.getPath() != null) {
			b.append("; Path=").append(cookie.getPath());
		}
		if (cookie.getDomain() != null) {
			b.append("; Domain=").append(cookie.getDomain());
		}
		if (cookie.getMaxAge() >= 0) {
			b.append("; Max-Age=").append(cookie.getMaxAge());
		}
		if (cookie.getSecure()) {
			b.append("; Secure");
		}
		if (cookie.isHttpOnly()) {
			b.append("; HttpOnly");
		}
		// It goes through addHeader, so a cookie added after commit is dropped.
		addHeader(HttpHeader.SET_COOKIE.text(), b.toString());
	}

	@Override
	public boolean containsHeader(String name) {
		return headers.build().header(name) != null;
	}

	@Override
	public String encodeURL(String url) {
		// URLs are returned unchanged, with no session id added.
		return url;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	@Override
	@Deprecated
	public String encodeUrl(String url) {
		return url;
	}

	@Override
	@Deprecated
	public String encodeRedirectUrl(String url) {
		return url;
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		// The message is ignored; only the status is kept.
		sendError(sc);
	}

	@Override
	public void sendError(int sc) throws IOException {
		if (isCommitted()) {
			throw new IllegalStateException("Response already committed");
		}
		// Discards any body written so far but keeps the headers, unlike reset.
		resetBuffer();
		// No body is written, so for codes of 400 or more requiresResponseBody reports true until
		// someone writes one.
		status = sc;
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		if (isCommitted()) {
			throw new IllegalStateException("Response already committed");
		}
		resetBuffer();
		status = SC_FOUND;
		// The redirect sets status 302 and a Location header.
		setHeader(HttpHeader.LOCATION.text(), location);
		// Commits at once, so status and header changes made after the redirect are ignored.
		flushBuffer();
	}

	@Override
	public void setDateHeader(String name, long date) {
		// Formats in UTC as RFC 1123; for example 0 gives "Thu, 1 Jan 1970 00:00:00 GMT".
		setHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC)));
	}

	@Override
	public void addDateHeader(String name, long date) {
		addHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC)));
	}

	@Override
	public void setHeader(String name, String value) {
		// Ignored after commit; a null value removes the header.
		if (!headersCommitted) {
			if (value != null) {
				headers.set(name, value);
			} else {
				headers.remove(name);
			}
		}
	}

	@Override
	public void addHeader(String name, String value) {
		// Unlike setHeader, a null value is ignored here rather than removing the header.
		if (!headersCommitted && value != null) {
			headers.add(name, value);
		}
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, Integer.toString(value));
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, Integer.toString(value));
	}

	@Override
	public void setStatus(int sc) {
		if (!headersCommitted) {
			status = sc;
		}
	}

	@Override
	@Deprecated
	public void setStatus(int sc, String sm) {
		setStatus(sc);
	}

	@Override
	public String getCharacterEncoding() {
		// An explicit encoding wins, then the charset parameter of the content type, then
		// ISO-8859-1; for example "text/html; charset=\"UTF-8\"" gives "UTF-8".
		if (characterEncoding != null) {
			return characterEncoding;
		}
		String type = getContentType();
		int i = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
		return i == -1 ? StandardCharsets.ISO_8859_1.name() : type.substring(i + 8).replace("\"", "").trim();
	}

	@Override
	public String getContentType() {
		return getHeader(HttpHeader.CONTENT_TYPE.text());
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// The writer and the stream write the same body (REST-enabled SQL writes through both, flushing
		// one before it writes through the other).
		if (out == null) {
			// resetBuffer and reset drop this stream, so the next call creates a new one.
			out = new Output();
		}
		return out;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// UTF-8 is chosen only when a content type without a charset is set; for example
			// "application/json" becomes "application/json; charset=UTF-8", while a missing
			// content type leaves ISO-8859-1.
			if (characterEncoding == null && getContentType() != null && !getContentType().toLowerCase(Locale.ROOT).contains("charset=")) {
				setCharacterEncoding(StandardCharsets.UTF_8.name());
			}
			// The writer writes into Output, so its text commits the headers only when it is
			// flushed into the stream.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		// Ignored once the writer exists, because its encoding is fixed, and also after commit or
		// for null.
		if (writer != null || headersCommitted || charset == null) {
			return;
		}
		characterEncoding = charset;
		String type = getContentType();
		if (type != null) {
			int i = type.indexOf(';');
			// Everything after the first ';' is replaced; for example "text/html;
			// charset=ISO-8859-1" with "UTF-8" becomes "text/html; charset=UTF-8".
			setHeader(HttpHeader.CONTENT_TYPE.text(), (i == -1 ? type : type.substring(0, i)) + "; charset=" + charset);
		}
	}

	@Override
	public void setContentLength(int len) {
		setContentLengthLong(len);
	}

	@Override
	public void setContentLengthLong(long len) {
		setHeader(HttpHeader.CONTENT_LENGTH.text(), Long.toString(len));
	}

	@Override
	public void setContentType(String type) {
		if (type == null || headersCommitted) {
			return;
		}
		// An encoding already chosen is added to a type that has no charset; otherwise, before the
		// writer exists, the type's own charset becomes the encoding.
		if (characterEncoding != null && !type.toLowerCase(Locale.ROOT).contains("charset=")) {
			type = type + "; charset=" + characterEncoding;
		} else if (writer == null) {
			int i = type.toLowerCase(Locale.ROOT).indexOf("charset=");
			if (i != -1) {
				characterEncoding = type.substring(i + 8).replace("\"", "").trim();
			}
		}
		setHeader(HttpHeader.CONTENT_TYPE.text(), type);
	}

	@Override
	public void setBufferSize(int size) {
		// This only stores the size; it is applied when Output first opens the delegate's stream.
		bufferSize = size;
	}

	@Override
	public int getBufferSize() {
		// A negative value, the default, defers to the delegate's size.
		return bufferSize < 0 ? delegate.getBufferSize() : bufferSize;
	}

	@Override
	public void flushBuffer() throws IOException {
		// Flushing the writer first sends its text through Output, which may already commit; the
		// commitHeaders call below then returns early.
		if (writer != null) {
			writer.flush();
		}
		commitHeaders();
		delegate.flushBuffer();
	}

	@Override
	public void resetBuffer() {
		if (isCommitted()) {
			throw new IllegalStateException("Response already committed");
		}
		// Headers and status are kept; only the body and the stream and writer objects are
		// discarded.
		delegate.resetBuffer();
		bodyWritten = false;
		out = null;
		writer = null;
	}

	@Override
	public boolean isCommitted() {
		// The response counts as committed once either the headers here have been committed or the
		// delegate has committed.
		return headersCommitted || delegate.isCommitted();
	}

	@Override
	public void reset() {
		if (isCommitted()) {
			throw new IllegalStateException("Response already committed");
		}
		delegate.reset();
		// Starts from fresh headers, status 200 and no encoding; listeners and locale are kept.
		headers = Entities.headers();
		status = SC_OK;
		characterEncoding = null;
		bodyWritten = false;
		out = null;
		writer = null;
	}

	@Override
	public void setLocale(Locale loc) {
		// The locale is only stored and is not sent as a header.
		locale = loc;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Pass the status and the headers, as rewritten by the listeners, to the delegate.
	 */
	private void commitHeaders() {
		// The flag makes the commit run once, even though writes, flushes and redirects all call
		// it.
		if (headersCommitted) {
			return;
		}
		headersCommitted = true;
		EntityHeaders committed = headers.build();
		for (ServletResponseListener listener : listeners) {
			// Each listener receives the headers returned by the previous one.
			committed = listener.onCommitHeaders(request, committed);
		}
		// The builder now holds what was sent, so getHeader reports the committed headers.
		headers = committed.modify();
		delegate.setStatus(status);
		for (Map.Entry<HeaderName, String> header : committed.entries()) {
			// Each entry is added separately, so a header with several values is sent as several
			// headers.
			delegate.addHeader(header.getKey().toString(), header.getValue());
		}
	}

	/**
	 * The body stream: commits the headers before the first byte goes to the delegate.
	 */
	private final class Output extends ServletOutputStream {
		@Override
		public boolean isReady() {
			// The stream is always ready and a write listener is rejected, so only blocking writes
			// are supported.
			return true;
		}

		@Override
		public void setWriteListener(WriteListener writeListener) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void write(int b) throws IOException {
			target().write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			target().write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			// Flushing before any write does not commit the headers.
			if (target != null) {
				target.flush();
			}
		}

		@Override
		public void close() throws IOException {
			// Closing an unwritten stream still opens the target, which commits the headers and
			// marks the body as written.
			target().close();
		}

		private ServletOutputStream target() throws IOException {
			if (target == null) {
				// The body is marked as written when the target opens, even for a zero-length
				// write.
				bodyWritten = true;
				commitHeaders();
				target = delegate.getOutputStream(getBufferSize());
			}
			return target;
		}

		private ServletOutputStream target;
	}

	private final HttpServletRequest request;
	@SuppressWarnings("unused")
	private final ContentTypes contentTypes;
	private final HttpServletResponseDelegate delegate;
	private final List<ServletResponseListener> listeners = new ArrayList<>();
	private EntityHeaders.Builder headers = Entities.headers();
	private int status = SC_OK;
	private String characterEncoding;
	private Locale locale = Locale.getDefault();
	/**
	 * -1 means the delegate's own buffer size is used.
	 */
	private int bufferSize = -1;
	private boolean headersCommitted;
	private boolean bodyWritten;
	private ServletOutputStream out;
	private PrintWriter writer;
}
