/*
 * Converts text to and from URL form encoding in the charset Text.defaultCharset() returns,
 * passing null through; encodePath runs encode on each segment between slashes and then adjusts
 * the result for use in a path.
 */
package oracle.dbtools.common.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL (form) encoding in the default character set.
 */
public final class URLEncoding {

	private URLEncoding() {
	}

	public static String decode(final String text) {
		return text == null ? null : URLDecoder.decode(text, Text.defaultCharset());
	}

	public static String encode(final String text) {
		return text == null ? null : URLEncoder.encode(text, Text.defaultCharset());
	}

	/**
	 * Percent encodes each segment of a path, keeping the {@code /} separators.
	 */
	public static String encodePath(final String path) {
		if (path == null) {
			return null;
		}
		final StringBuilder b = new StringBuilder(path.length() + 16);
		int start = 0;
		while (true) {
			final int slash = path.indexOf('/', start);
			final String segment = slash == -1 ? path.substring(start) : path.substring(start, slash);
			// Form encoding writes a space as "+" and a tilde as "%7E", so "a b~" would become
			// "a+b~" here and is rewritten to "a%20b~"; a literal "+" is already "%2B" and is left
			// alone.
			b.append(encode(segment).replace("+", "%20").replace("%7E", "~"));
			if (slash == -1) {
				break;
			}
			b.append('/');
			start = slash + 1;
		}
		return b.toString();
	}
}
