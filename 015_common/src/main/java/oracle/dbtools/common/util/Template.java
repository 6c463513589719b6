package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text with <code>{name}</code> placeholders. Encoding replaces each placeholder that has a value
 * with that value as is; placeholders without a value are left in place.
 */
public class Template {

	public Template(final String template) {
		this.template = template;
		this.parameters = Collections.unmodifiableList(new ArrayList<String>(getParameters(template)));
	}

	/**
	 * The names of the placeholders, each once, in order of first use. Called once, by the
	 * constructor: a subclass that reads its placeholders otherwise overrides it.
	 */
	protected List<String> getParameters(final String template) {
		final LinkedHashSet<String> names = new LinkedHashSet<String>();
		final Matcher m = PARAMETER.matcher(template);
		while (m.find()) {
			names.add(m.group(1));
		}
		return new ArrayList<String>(names);
	}

	/**
	 * The names of the placeholders, as {@link #getParameters(String)} found them.
	 */
	public List<String> parameters() {
		return parameters;
	}

	/**
	 * The name of the placeholder at the index in {@link #parameters()}.
	 */
	public String parameter(final int index) {
		return parameters.get(index);
	}

	public String encode(final Map<String, String> values) {
		final Matcher m = PARAMETER.matcher(template);
		final StringBuilder b = new StringBuilder();
		while (m.find()) {
			final String value = values == null ? null : values.get(m.group(1));
			m.appendReplacement(b, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(b);
		return b.toString();
	}

	/**
	 * Encodes with alternating names and values.
	 */
	public String encode(final String... namesAndValues) {
		final Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return encode(values);
	}

	public String template() {
		return template;
	}

	@Override
	public String toString() {
		return template;
	}

	private static final Pattern PARAMETER = Pattern.compile("\\{([^{}]+)\\}");

	private final String template;
	private final List<String> parameters;
}
