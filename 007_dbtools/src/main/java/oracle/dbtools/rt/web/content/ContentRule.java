package oracle.dbtools.rt.web.content;

import java.util.Objects;
import java.util.regex.Pattern;

import oracle.dbtools.rt.authentication.SecurityConfig;

/**
 * One content rule: a path pattern ({@code *} matches within a path segment, {@code **} across
 * segments, {@code ?} one character), whether matching content is hidden, and the security
 * that protects it.
 */
final class ContentRule {

	ContentRule(final String pattern, final boolean ignore, final SecurityConfig security) {
		this.pattern = pattern;
		this.ignore = ignore;
		this.security = security;
		this.regex = Pattern.compile(regex(pattern));
	}

	boolean matches(final String path) {
		return path != null && regex.matcher(path).matches();
	}

	boolean ignore() {
		return ignore;
	}

	SecurityConfig security() {
		return security;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ContentRule)) {
			return false;
		}
		final ContentRule other = (ContentRule) obj;
		return pattern.equals(other.pattern) && ignore == other.ignore && Objects.equals(security, other.security);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pattern, ignore, security);
	}

	@Override
	public String toString() {
		return "ContentRule [pattern=" + pattern + ", ignore=" + ignore + ", security=" + security + "]";
	}

	private static String regex(final String glob) {
		final StringBuilder regex = new StringBuilder();
		for (int i = 0; i < glob.length(); ++i) {
			final char c = glob.charAt(i);
			if (c == '*' && i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
				regex.append(".*");
				++i;
			} else if (c == '*') {
				regex.append("[^/]*");
			} else if (c == '?') {
				regex.append("[^/]");
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	private final String pattern;
	private final boolean ignore;
	private final SecurityConfig security;
	private final Pattern regex;
}
