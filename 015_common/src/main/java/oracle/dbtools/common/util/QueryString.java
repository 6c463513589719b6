package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A path with a query string, whose parameters can be read and changed; each change makes a new
 * instance. Parameter values are held decoded and encoded again by {@link #toString()}.
 */
public final class QueryString {

	private QueryString(final String path, final List<String[]> parameters) {
		this.path = path;
		this.parameters = parameters;
	}

	/**
	 * Splits text such as {@code /a/b?x=1&y=2} into its path and parameters.
	 */
	public static QueryString parse(final String text) {
		// Only the first '?' splits. Any later one belongs to the query. Null text throws
		// NullPointerException.
		final int q = text.indexOf('?');
		final String path = q == -1 ? text : text.substring(0, q);
		final List<String[]> parameters = new ArrayList<String[]>();
		if (q != -1) {
			// x without '=' is kept with a null value and written back as x. x= gives "" and is
			// written back as x=. Text ending in a bare '?' has no parameters and loses the '?' in
			// toString.
			for (final String pair : text.substring(q + 1).split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				final int eq = pair.indexOf('=');
				// Names and values are decoded here and encoded again by toString, so the output
				// text may differ from the input even when nothing changed.
				final String name = URLEncoding.decode(eq == -1 ? pair : pair.substring(0, eq));
				final String value = eq == -1 ? null : URLEncoding.decode(pair.substring(eq + 1));
				parameters.add(new String[] { name, value });
			}
		}
		return new QueryString(path, parameters);
	}

	public String path() {
		return path;
	}

	/**
	 * The first value of the parameter, {@code null} if it is absent or has no value.
	 */
	public String get(final String name) {
		for (final String[] p : parameters) {
			if (p[0].equals(name)) {
				return p[1];
			}
		}
		return null;
	}

	/**
	 * Without any occurrence of the parameter.
	 */
	public QueryString remove(final String name) {
		final List<String[]> kept = new ArrayList<String[]>();
		for (final String[] p : parameters) {
			if (!p[0].equals(name)) {
				kept.add(p);
			}
		}
		// Instances share their String[] entries. None is written after creation, which keeps the
		// sharing sound.
		return new QueryString(path, kept);
	}

	/**
	 * Without the occurrences of the parameter that have the value.
	 */
	public QueryString remove(final String name, final String value) {
		final List<String[]> kept = new ArrayList<String[]>();
		for (final String[] p : parameters) {
			if (!(p[0].equals(name) && Objects.equals(p[1], value))) {
				kept.add(p);
			}
		}
		return new QueryString(path, kept);
	}

	/**
	 * With the parameter set to the single value: the first occurrence keeps its place, any others
	 * go; an absent parameter is added at the end.
	 */
	public QueryString replace(final String name, final String value) {
		final List<String[]> changed = new ArrayList<String[]>();
		boolean found = false;
		for (final String[] p : parameters) {
			if (p[0].equals(name)) {
				if (!found) {
					// A new array rather than writing into one shared with the source instance.
					changed.add(new String[] { name, value });
					found = true;
				}
			} else {
				changed.add(p);
			}
		}
		if (!found) {
			changed.add(new String[] { name, value });
		}
		return new QueryString(path, changed);
	}


	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder(path);
		// The first parameter gets '?', the rest '&'. With no parameters no '?' is written.
		char separator = '?';
		for (final String[] p : parameters) {
			b.append(separator).append(URLEncoding.encode(p[0]));
			if (p[1] != null) {
				b.append('=').append(URLEncoding.encode(p[1]));
			}
			separator = '&';
		}
		return b.toString();
	}

	private final String path;
	private final List<String[]> parameters;
}
