package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of a submitted form: each name can have several values. Iterating gives the names.
 */
public class FormFields implements Iterable<String> {

	public FormFields(final MultiAssociativeArray<String, String> fields) {
		this.fields = fields;
	}

	/**
	 * The request's parameters.
	 */
	public FormFields(final HttpServletRequest request) {
		this(fields(request));
	}

	/**
	 * The first value of the field, {@code null} if it was not submitted.
	 */
	public String get(final String name) {
		// A name that was never submitted gives null.
		return fields.get(name);
	}

	/**
	 * The first value of the field, which must have been submitted with a value that is not
	 * empty.
	 */
	public String getRequiredField(final String name) throws MissingFormFieldException {
		final String value = get(name);
		// A field submitted only with an empty value counts as missing.
		if (NullOrEmpty.nullOrEmpty(value)) {
			throw new MissingFormFieldException(name);
		}
		return value;
	}

	/**
	 * All the values of the field, none if it was not submitted.
	 */
	public Iterable<String> values(final String name) {
		final Iterable<String> values = fields.values(name);
		// An unknown name gives an empty iterable rather than null, so callers can loop without a
		// check.
		return values == null ? Iterables.<String> empty() : values;
	}

	@Override
	public Iterator<String> iterator() {
		return fields.iterator();
	}

	@Override
	public String toString() {
		return fields.toString();
	}

	private static MultiAssociativeArray<String, String> fields(final HttpServletRequest request) {
		final MultiAssociativeArrays.Builder<String, String> b = MultiAssociativeArrays.builder();
		final Map<String, String[]> parameters = request.getParameterMap();
		if (parameters != null) {
			for (final Map.Entry<String, String[]> e : parameters.entrySet()) {
				// Every value of a repeated parameter is kept, in the order the parameter map
				// gives them.
				for (final String value : e.getValue()) {
					b.add(e.getKey(), value);
				}
			}
		}
		return b.build();
	}

	private final MultiAssociativeArray<String, String> fields;
}
