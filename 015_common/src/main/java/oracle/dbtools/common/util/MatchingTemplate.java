package oracle.dbtools.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Template} that can also be matched against text, recovering the values of its
 * placeholders: {@code /users/{id}} matches {@code /users/7} with {@code id} = {@code 7}.
 */
public class MatchingTemplate extends Template {

	public MatchingTemplate(final String template) {
		super(template);
		final StringBuilder regex = new StringBuilder("^");
		final Matcher m = PLACEHOLDER.matcher(template);
		int pos = 0;
		while (m.find()) {
			// Literal text is quoted so regex characters match themselves. Each placeholder
			// becomes a lazy group. With {a}/{b}, the text x/y/z gives a = x and b = y/z, because
			// the anchor forces the last group to take the rest.
			regex.append(Pattern.quote(template.substring(pos, m.start()))).append("(.*?)");
			pos = m.end();
		}
		regex.append(Pattern.quote(template.substring(pos))).append('$');
		// DOTALL lets placeholder values span line breaks.
		this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		// Names are kept in order of appearance, duplicates included, so name i belongs to group i
		// + 1.
		this.names = PLACEHOLDER.matcher(template).results().map(r -> r.group(1)).toList();
	}

	public boolean matches(final String text) {
		return text != null && pattern.matcher(text).matches();
	}

	/**
	 * The placeholder values in the text, or {@code null} if it does not match. A placeholder used
	 * twice keeps its last value.
	 */
	public Map<String, String> decode(final String text) {
		if (text == null) {
			return null;
		}
		final Matcher m = pattern.matcher(text);
		if (!m.matches()) {
			return null;
		}
		final Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < names.size(); ++i) {
			values.put(names.get(i), m.group(i + 1));
		}
		return values;
	}

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

	private final Pattern pattern;
	private final List<String> names;
}
