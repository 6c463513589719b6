/*
 * Parses the Accept-Formatting header value into a parameter map through HttpHeaderValue, keeping
 * the raw text as the character sequence. contentFormatting looks up the header on a request and
 * passes it to parse. When the header is absent, null or empty, parse returns one shared instance
 * with no parameters.
 */
package oracle.dbtools.rt.web;

import java.util.Map;

import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.entity.EntityHeader;

public class AcceptFormatting extends CharSequenceMixin {
	private AcceptFormatting(final CharSequence text) {
		super(text);
		this.parameters = HttpHeaderValue.parse(text).asMap();
	}
	public Map<CharSequence,CharSequence> parameters() {
		return parameters;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AcceptFormatting other = (AcceptFormatting) obj;
		// Equality uses only the parsed parameters and ignores the raw text, matching hashCode,
		// which also hashes only the map.
		return parameters.equals(other.parameters);
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		return result;
	}
	public static AcceptFormatting contentFormatting(final RequestEntity request) {
		final EntityHeader contentFormatting = request.headers().header(CustomHttpHeader.ACCEPT_FORMATTING);
		if (contentFormatting == null) {
			return parse(null);
		}
		return parse(contentFormatting.value());
	}
	public static AcceptFormatting parse(final CharSequence text) {
		if (NullOrEmpty.nullOrEmpty(text)) {
			return NO_PARAMETERS;
		}
		return new AcceptFormatting(text);
	}
	private final Map<CharSequence,CharSequence> parameters;
	/**
	 * Built once and shared by every parse of null or empty text, so no new parse happens for
	 * those inputs.
	 */
	private static final AcceptFormatting NO_PARAMETERS = new AcceptFormatting("");

}
