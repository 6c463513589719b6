package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@link Properties} that list, and so store, their keys in sorted order.
 */
public class SortedProperties extends Properties {

	public SortedProperties() {
	}

	public SortedProperties(final Map<String, String> values) {
		if (values != null) {
			for (final Map.Entry<String, String> e : values.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					setProperty(e.getKey(), e.getValue());
				}
			}
		}
	}

	/**
	 * A copy of the properties, defaults included.
	 */
	public SortedProperties(final Properties properties) {
		if (properties != null) {
			for (final String name : properties.stringPropertyNames()) {
				setProperty(name, properties.getProperty(name));
			}
		}
	}

	/**
	 * Properties from alternating names and values.
	 */
	public SortedProperties(final String... namesAndValues) {
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			setProperty(namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keySet());
	}

	@Override
	public Set<Object> keySet() {
		final Set<Object> keys = new LinkedHashSet<Object>(sorted().keySet());
		return Collections.unmodifiableSet(keys);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted().entrySet()));
	}

	private Map<Object, Object> sorted() {
		final Map<Object, Object> sorted = new TreeMap<Object, Object>(BY_TEXT);
		synchronized (this) {
			for (final Map.Entry<Object, Object> e : super.entrySet()) {
				sorted.put(e.getKey(), e.getValue());
			}
		}
		return sorted;
	}

	private static final Comparator<Object> BY_TEXT = Comparator.comparing(String::valueOf);

	private static final long serialVersionUID = -2586178123464331823L;
}
