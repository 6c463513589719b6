package oracle.dbtools.common.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces every match of a regular expression, ignoring case, with a replacement text.
 */
public final class Substitution {

	public Substitution(final String regex, final String replacement) {
		// Without UNICODE_CASE, case is ignored only for ASCII letters.
		this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		// Quoted so $ and \ are literal: "$1" is inserted as written, not as a group reference.
		this.replacement = Matcher.quoteReplacement(replacement);
	}

	public String apply(final CharSequence text) {
		return pattern.matcher(text).replaceAll(replacement);
	}

	@Override
	public String toString() {
		return pattern + " -> " + replacement;
	}

	private final Pattern pattern;
	private final String replacement;
}
