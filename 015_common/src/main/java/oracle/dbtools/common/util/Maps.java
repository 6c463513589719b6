package oracle.dbtools.common.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * {@link Map} helpers.
 */
public final class Maps {

	private Maps() {
	}

	/**
	 * The kind of map a {@link Builder} makes.
	 */
	public enum Kind {
		/** Keys in the order added. */
		INSERTION,
		/** Keys in natural order. */
		SORTED,
		/** No particular order. */
		HASH
	}

	/**
	 * Builds an unmodifiable map.
	 */
	public static final class Builder<K, V> {
		private Builder() {
		}

		public Builder<K, V> add(final K key, final V value) {
			values.put(key, value);
			return this;
		}

		public Builder<K, V> add(final Map<? extends K, ? extends V> map) {
			values.putAll(map);
			return this;
		}

		public Builder<K, V> kind(final Kind kind) {
			this.kind = kind;
			return this;
		}

		/**
		 * The values are copied, so later adds to the builder never reach a built map.
		 */
		public Map<K, V> build() {
			final Map<K, V> map;
			// A null kind makes this switch throw NullPointerException. SORTED needs non-null,
			// mutually comparable keys, or TreeMap throws while copying.
			switch (kind) {
			case SORTED:
				map = new TreeMap<K, V>(values);
				break;
			case HASH:
				map = new HashMap<K, V>(values);
				break;
			default:
				map = new LinkedHashMap<K, V>(values);
			}
			return Collections.unmodifiableMap(map);
		}

		/**
		 * Always insertion ordered. A repeated key keeps its first position and its last value.
		 */
		private final Map<K, V> values = new LinkedHashMap<K, V>();
		private Kind kind = Kind.INSERTION;
	}

	/**
	 * A builder, as a raw type so that it takes its key and value types from where it is assigned.
	 */
	@SuppressWarnings("rawtypes")
	public static Builder builder() {
		return new Builder<Object, Object>();
	}

	/**
	 * The string properties, defaults included.
	 */
	public static Map<String, String> asMap(final Properties properties) {
		// Entries whose key or value is not a String are left out. The order is that of
		// stringPropertyNames, not of any file. A null argument gives an empty, modifiable map.
		final Map<String, String> map = new LinkedHashMap<String, String>();
		if (properties != null) {
			for (final String name : properties.stringPropertyNames()) {
				map.put(name, properties.getProperty(name));
			}
		}
		return map;
	}

	/**
	 * The settings of a configuration, by name.
	 */
	public static ImmutableMap<String, String> asMap(final Configuration conf) {
		final ImmutableMap.Builder<String, String> map = Immutables.maps().builder();
		if (conf != null) {
			for (final String name : conf.propertyNames()) {
				map.add(name, conf.get(name));
			}
		}
		return map.build();
	}

	/**
	 * The servlet context's init parameters.
	 */
	public static Map<String, String> asMap(final ServletContext context) {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		if (context != null) {
			final Enumeration<String> names = context.getInitParameterNames();
			// A null enumeration counts as no parameters.
			while (names != null && names.hasMoreElements()) {
				final String name = names.nextElement();
				map.put(name, context.getInitParameter(name));
			}
		}
		return map;
	}

	/**
	 * The readable bean properties of an object, by name.
	 */
	public static Map<String, Object> beanAsMap(final Object bean) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		try {
			// Stopping at Object leaves out getClass, which would otherwise appear as a property
			// named class. A null bean throws NullPointerException.
			final BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (final PropertyDescriptor p : info.getPropertyDescriptors()) {
				final Method read = p.getReadMethod();
				if (read != null) {
					map.put(p.getName(), read.invoke(bean));
				}
			}
		} catch (final IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			// Exceptions thrown by a getter are rethrown here unchecked too.
			throw UnrecoverableException.unrecoverable(e);
		}
		return map;
	}

	/**
	 * True when every entry of {@code entries} is in {@code map}.
	 */
	public static boolean contains(final Map<?, ?> map, final Map<?, ?> entries) {
		// No entries are contained in anything, even a null map.
		if (entries == null || entries.isEmpty()) {
			return true;
		}
		if (map == null) {
			return false;
		}
		for (final Map.Entry<?, ?> e : entries.entrySet()) {
			// containsKey is checked as well, so an entry (k, null) matches only when k is present
			// with a null value, not when k is absent.
			if (!map.containsKey(e.getKey()) || !Objects.equals(map.get(e.getKey()), e.getValue())) {
				return false;
			}
		}
		return true;
	}

	public static <K, V> Map<K, V> empty() {
		return Collections.emptyMap();
	}

	public static String join(final Map<?, ?> map, final String keyValueSeparator, final String entrySeparator) {
		final StringBuilder b = new StringBuilder();
		// Entries come in the map's iteration order, and null keys or values appear as "null". A
		// null map throws NullPointerException.
		for (final Map.Entry<?, ?> e : map.entrySet()) {
			if (b.length() > 0) {
				b.append(entrySeparator);
			}
			b.append(e.getKey()).append(keyValueSeparator).append(e.getValue());
		}
		return b.toString();
	}

	/**
	 * A new map of the entries of {@code base}, with those of {@code overrides} replacing them.
	 */
	public static <K, V> Map<K, V> merge(final Map<K, V> base, final Map<K, V> overrides) {
		// Always a new, modifiable map, empty when both arguments are null.
		final Map<K, V> merged = new LinkedHashMap<K, V>();
		if (base != null) {
			merged.putAll(base);
		}
		if (overrides != null) {
			merged.putAll(overrides);
		}
		return merged;
	}

	/**
	 * A map from alternating keys and values.
	 */
	@SafeVarargs
	public static <T> Map<T, T> toMap(final T... keysAndValues) {
		final Map<T, T> map = new LinkedHashMap<T, T>();
		// An odd trailing element is ignored: toMap("a", "1", "b") gives {a=1}.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
