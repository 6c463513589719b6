package oracle.dbtools.http;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;

public abstract class ContentDisposition {
	private final static String FILENAME = "filename";	
	private final static String ATTACHMENT = "attachment";
	
	
	/* Static calls and members */	
	private ContentDisposition() { }

	/**
	 * Outputs a header of the form Header:hvalue
	 * @param filename The filename to use.
	 * @return The header
	 */	
	public static EntityHeader contentDispositionAttachmentHeader(final CharSequence filename) {
		return Entities.header(HttpHeader.CONTENT_DISPOSITION, contentDispositionAttachment(filename));		
	}

	/**
	 * Sets a header of the form Header:hvalue on the response
	 * @param response The response to set the header on.
	 * @param filename The filename to use.
	 */	
	public static void contentDispositionAttachmentHeader(final HttpServletResponse response, final CharSequence filename) {
		response.setHeader(HttpHeader.CONTENT_DISPOSITION.text(), contentDispositionAttachment(filename));
	}

	/**
	 * Outputs a header value of the form attachment;filename*=UTF-8''filename.ext
	 * @param filename The filename to use.
	 * @return The header value
	 */	
	public static String contentDispositionAttachment(final CharSequence filename) {
		final HttpHeaderValue.Builder normalized = HttpHeaderValue.builder();
				
		normalized.noValueParameter(ContentDisposition.ATTACHMENT);
		// Writes the filename as an extended (filename*) parameter, which can carry non-ASCII
		// names.
		normalized.extendedParameter(ContentDisposition.FILENAME, filename);
		
		return normalized.build().toString();
	}
	
	/**
	 * Adds an extended filename parameter in cases where content-disposition is not
	 * compliant - that is extended-parameter required.
	 * 
	 * @param text The header value
	 * @return The wrapped header value
	 */
	public static CharSequence normalize(final CharSequence text) {
		// Returns the input unchanged if it already has an extended filename or has no plain
		// filename at all. Otherwise each plain filename parameter is followed by an extended copy
		// of the same value.
		CharSequence filename = null;
		final HttpHeaderValue.Builder normalized = HttpHeaderValue.builder();
		
		// Parsed before the early return so the extended-parameter check sees the structured
		// value.
		final HttpHeaderValue value = HttpHeaderValue.parse(text);
		
		if (value.contains(HttpHeaderValue.ParameterType.EXTENDED, FILENAME)) {
			return text;
		}
		
		for (final HttpHeaderValue.HeaderParameter parameter : value.parameters()) {
			normalized.add(parameter);
			if (parameter.name().equals(FILENAME)) {
				filename = parameter.value();
				normalized.extendedParameter(FILENAME, filename);				
			}
		}	
		
		if (filename == null) {
			return text;
		} else {
			return normalized.build().toString();
		}
	}
}
