/*
 * Records at most one pending error as a ResponseException and later turns it into the HTTP
 * response; with no error, response returns null so normal handling carries on. The convenience
 * methods map status codes, bad requests, missing resources, unavailability and arbitrary
 * throwables onto that one field. getOutputStream wraps the servlet stream so that, once an error
 * is recorded, later writes and flushes go to an in-memory buffer instead of the client.
 * errorContent reads that buffer back, and reset clears both the error and the buffer.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.http.errors.Reason;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import oracle.dbtools.apex.ErrorResponse;
import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.Entity;

/**
 * Captures errors, a logger the user can use to report exceptions without having to explicitly
 * catch them. Later you may query for a response via <code>response</code>
 */
public class WebErrorResponse implements ErrorResponse, HasResponse, HasSessionAttributes {

	/**
	 * Each error call overwrites this, so the last reported error wins.
	 */
	private ResponseException cause;

	@Override
	public void badRequest(String target, TranslatableMessage msg)
	{
		error(WebException.badRequest(Reason.reason(target, msg)));
	}

	@Override
	public void error(int statusCode)
	{
		error(WebException.webException(HttpStatusCode.valueOf(statusCode)));
	}

	public void error(ResponseException cause)
	{
		this.cause = cause;
	}

	public void error(Throwable cause)
	{
		// Errors are sorted in this order: a ResponseException is kept as is, a malformed URI
		// becomes a bad request with reason target "url", and anything else is logged and becomes
		// an internal error.
		if (cause instanceof ResponseException) {
			error((ResponseException) cause);
		}
		else if (cause instanceof URIs.IllegalURIException) {
			error(new BadRequestException(cause, oracle.dbtools.http.errors.Reason.reason("url", new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.1", ""))));
		}
		else {
			internalError(cause);
		}
	}

	public ServletOutputStream getOutputStream(ServletOutputStream target) throws IOException
	{
		return new DeferErrorOuput(target);
	}

	/**
	 * hasError is checked on every call, so bytes written before an error reach the client and
	 * bytes written after it are diverted; an error raised midway splits the output between the
	 * two.
	 */
	final class DeferErrorOuput extends ServletOutputStream {

		private final ServletOutputStream target;

		private DeferErrorOuput(ServletOutputStream target)
		{
			this.target = target;
		}

		@Override
		public void flush() throws IOException
		{
			if (hasError()) {
				errorContent.flush();
			}
			else {
				target.flush();
			}
		}

		@Override
		public void write(byte[] b) throws IOException
		{
			if (hasError()) {
				errorContent.write(b);
			}
			else {
				target.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			if (hasError()) {
				errorContent.write(b, off, len);
			}
			else {
				target.write(b, off, len);
			}
		}

		@Override
		public void write(int b) throws IOException
		{
			if (hasError()) {
				errorContent.write(b);
			}
			else {
				target.write(b);
			}
		}

		@Override
		public boolean isReady()
		{
			// Readiness and the write listener always go to the client stream, even while writes
			// are diverted.
			return target.isReady();
		}

		@Override
		public void setWriteListener(WriteListener writeListener)
		{
			target.setWriteListener(writeListener);
		}

	}

	@Override
	public void internalError(Throwable cause)
	{
		LOG.severe(cause);
		error(WebException.internalError(cause));
	}

	@Override
	public void methodNotAllowed(String method, String... supportedMethods)
	{
		error(WebException.methodNotAllowed(Iterables.iterable(supportedMethods)));
	}

	@Override
	public void notFound()
	{
		error(WebException.notFound());
	}

	@Override
	public void notFound(Throwable cause)
	{
		error(WebException.notFound().cause(cause));
	}

	public void reset() throws IOException
	{
		cause = null;
		errorContent.close();
		// Discards the buffered bytes so the same instance can capture a new error.
		errorContent.reset();
	}

	@Override
	public Entity response(RequestEntity request) throws IOException
	{
		if (hasError()) {
			return cause.response(request);
		}
		// Null tells the caller no error was captured.
		return null; // default response
	}

	@Override
	public void serviceUnavailable(Throwable cause)
	{
		WebException e = WebException.serviceUnavailable().cause(cause);
		// Only causes that carry a translatable message add a "cause" reason to the response.
		if (cause instanceof TranslatableException) {
			Translatable msg = ((TranslatableException) cause).getTranslatableMessage();
			e.reasons(Reason.reason("cause", msg));
		}
		error(e);
	}

	@Override
	public Map<String, Object> session()
	{
		// Session attributes come from the captured error only when it supplies them; otherwise an
		// empty map is returned.
		if (cause instanceof HasSessionAttributes) {
			return ((HasSessionAttributes) cause).session();
		}
		return Immutables.maps().empty();
	}

	protected boolean hasError()
	{
		return cause != null;
	}

	/**
	 * The captured error, if any.
	 *
	 * @return the captured error or null
	 */
	ResponseException cause()
	{
		return cause;
	}

	/**
	 * Get the error output contents withouth closing, resetting, flushing the underlying content
	 * stream.
	 * 
	 * @return the InputStream.
	 */
	InputStream errorContent()
	{
		// Copies the buffer as it stands now, so bytes written later do not appear in the returned
		// stream.
		return new ByteArrayInputStream(errorContent.toByteArray());
	}

	private final ByteArrayOutputStream errorContent = new ByteArrayOutputStream();

	private static final Log LOG = Log.get(WebErrorResponse.class);
}
