package oracle.dbtools.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;

/**
 * Asks for the value of the named request header.
 */
public class HeaderCallback implements Callback {

	private final String name;
	/**
	 * An empty list rather than null, so getValue and getValues work before the handler sets
	 * anything.
	 */
	private List<String> values = Collections.emptyList();

	public HeaderCallback(final Object name) {
		// Accepts any object as the name and uses its toString(). A null name throws
		// NullPointerException.
		this.name = name.toString();
	}

	public String getName() {
		return name;
	}

	/** The first value of the header, or null when it has none. */
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	public void setValue(final String value) {
		// A null value clears the header's values.
		this.values = value == null ? Collections.emptyList() : Collections.singletonList(value);
	}

	/** Every value of the header, in request order. */
	public List<String> getValues() {
		return values;
	}

	public void setValues(final List<String> values) {
		// The list is kept as given, so later changes to it show through getValues.
		this.values = values;
	}

	public void setValues(final Iterable<String> values) {
		// Copies the values, so later changes to the source do not show here.
		final List<String> list = new ArrayList<String>();
		for (String value : values) {
			list.add(value);
		}
		this.values = list;
	}
}
