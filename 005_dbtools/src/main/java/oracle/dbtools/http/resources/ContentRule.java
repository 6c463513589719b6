/*
 * Holds one content rule and turns its glob into a regular expression once, at construction.
 * matches then tests a whole path against that expression, while ignore and privilege give what
 * the rule says about matching content. Equality and hashing use the pattern text, the flag and
 * the privilege, not the compiled expression.
 */
package oracle.dbtools.http.resources;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One line of a content rules file: a path pattern ({@code *} matches within a path segment,
 * {@code **} across segments, {@code ?} one character), whether matching content is ignored, and
 * the privilege that protects it.
 */
public class ContentRule {

	public ContentRule(String pattern, boolean ignore, String privilege) {
		this.pattern = pattern;
		this.ignore = ignore;
		this.privilege = privilege;
		// Compiled once so that every matches call reuses it; a null pattern fails here.
		this.regex = Pattern.compile(regex(pattern));
	}

	public boolean matches(String path) {
		// A null path never matches, and matches() requires the whole path to fit, not just a
		// prefix.
		return path != null && regex.matcher(path).matches();
	}

	public boolean ignore() {
		return ignore;
	}

	String privilege() {
		return privilege;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContentRule)) {
			return false;
		}
		ContentRule other = (ContentRule) obj;
		// The privilege may be null, so it is compared with Objects.equals, while pattern is
		// non-null after construction.
		return pattern.equals(other.pattern) && ignore == other.ignore && Objects.equals(privilege, other.privilege);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pattern, ignore, privilege);
	}

	@Override
	public String toString() {
		return "ContentRule [pattern=" + pattern + ", ignore=" + ignore + ", privilege=" + privilege + "]";
	}

	private static String regex(String glob) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < glob.length(); ++i) {
			char c = glob.charAt(i);
			if (c == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
				b.append(".*");
				++i;
			} else if (c == '*') {
				// A single star stays within one segment: "*.sql" matches "a.sql" but not
				// "d/a.sql".
				b.append("[^/]*");
			} else if (c == '?') {
				b.append("[^/]");
			} else {
				// Each other character is quoted on its own, so regex metacharacters such as '.'
				// match only themselves.
				b.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return b.toString();
	}

	private final String pattern;
	private final boolean ignore;
	private final String privilege;
	private final Pattern regex;
}
