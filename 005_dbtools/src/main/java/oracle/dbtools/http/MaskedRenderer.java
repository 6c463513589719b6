package oracle.dbtools.http;

import java.util.Map;

/**
 * Renders headers one per line as {@code Name: value}, masking the values of headers that carry
 * credentials, so they can be logged.
 */
public final class MaskedRenderer {

	private MaskedRenderer() {
	}

	public static MaskedRenderer getInstance() {
		return INSTANCE;
	}

	public String render(Iterable<? extends Map.Entry<? extends CharSequence, String>> headers) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<? extends CharSequence, String> header : headers) {
			String name = header.getKey().toString();
			// Every header ends with a newline, including the last one. An empty iterable gives an
			// empty string.
			b.append(name).append(": ").append(masked(name) ? MASK : header.getValue()).append('\n');
		}
		return b.toString();
	}

	/**
	 * A value is masked only when one of MASKED matches the name. Every other header value is
	 * printed as is.
	 */
	private static boolean masked(String name) {
		for (HttpHeader header : MASKED) {
			if (header.matches(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The mask has a fixed length, so the length of the hidden value does not show.
	 */
	private static final String MASK = "******";
	private static final HttpHeader[] MASKED = { HttpHeader.AUTHORIZATION, HttpHeader.COOKIE, HttpHeader.SET_COOKIE };
	private static final MaskedRenderer INSTANCE = new MaskedRenderer();
}
