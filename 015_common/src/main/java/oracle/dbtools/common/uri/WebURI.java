package oracle.dbtools.common.uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.URIs;

/**
 * A URI read leniently from text as a browser sends it: characters that may not appear as they
 * are in a part of the URI are percent encoded, part by part, before it is parsed.
 */
public final class WebURI {

	private WebURI(final String input, final URI uri) {
		this.input = input;
		this.uri = uri;
	}

	public static WebURI from(final String text) throws URIs.IllegalURIException {
		final Matcher m = PARTS.matcher(text);
		if (!m.matches()) {
			throw URIs.illegalUri(new URISyntaxException(text, "Not a URI"));
		}
		final StringBuilder b = new StringBuilder(text.length() + 16);
		// The group numbers follow the pattern below: 2 is the scheme, 4 the authority, 5 the path
		// (always present, possibly empty), 7 the query and 9 the fragment.
		final String scheme = m.group(2);
		final String authority = m.group(4);
		final String path = m.group(5);
		final String query = m.group(7);
		final String fragment = m.group(9);
		if (scheme != null) {
			b.append(WebURIElement.SCHEME.normalize(scheme)).append(':');
		}
		if (authority != null) {
			// The authority is copied as it is, without encoding.
			b.append("//").append(authority);
		}
		b.append(WebURIElement.PATH.normalize(path));
		if (query != null) {
			b.append('?').append(WebURIElement.QUERY.normalize(query));
		}
		if (fragment != null) {
			b.append('#').append(WebURIElement.FRAGMENT.normalize(fragment));
		}
		return new WebURI(text, URIs.create(b.toString()));
	}

	/**
	 * The URI this one's reference leads to.
	 */
	public WebURI resolve(final String reference) {
		final WebURI ref = from(reference);
		return new WebURI(reference, uri.resolve(ref.uri));
	}

	/**
	 * The decoded path.
	 */
	public String getPath() {
		// An opaque URI such as "mailto:x" has no path and gives the empty string.
		final String path = uri.getPath();
		return path == null ? "" : path;
	}

	/**
	 * The text the URI was read from.
	 */
	public String getInput() {
		return input;
	}

	public URI uri() {
		return uri;
	}

	@Override
	public String toString() {
		return uri.toString();
	}

	/** The parts of a URI reference, RFC 3986 appendix B. */
	private static final Pattern PARTS = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?",
			Pattern.DOTALL);

	private final String input;
	private final URI uri;
}
