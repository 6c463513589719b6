package oracle.dbtools.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class Regex {

	private Regex() {
	}

	/**
	 * Each match of a pattern with two groups in the text, as group 1 to group 2, in the order
	 * found.
	 */
	public static Map<String, String> getMatchPairs(final Pattern pattern, final CharSequence text) {
		final Map<String, String> pairs = new LinkedHashMap<String, String>();
		final Matcher m = pattern.matcher(text);
		while (m.find()) {
			pairs.put(m.group(1), m.group(2));
		}
		return pairs;
	}
}
