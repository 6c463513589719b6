/*
 * Holds configuration properties in an insertion-ordered map and produces changed copies through a
 * Builder. modify() starts a builder over the current instance, add, remove and clear record
 * pending changes, and build() applies them to a copy. The static from and read factories copy
 * their input before wrapping it, and builder() starts from a shared empty instance.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.MaybeEmpty;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Simple in-memory configuration property map.
 */
public class ConfigurationMap extends ConfigurationBase implements MaybeEmpty {

	/**
	 * Records changes against an existing map, which build() never alters.
	 */
	public static final class Builder {

		private Builder(final ConfigurationMap existing) {

			this.existing = existing;
			this.overrides = new LinkedHashMap<>();
		}

		public Builder add(final Configuration overrides) {

			// A ConfigurationMap is copied straight from its map. Other configurations are read
			// name by name through get, so their values arrive as stored, not decoded.
			if (overrides instanceof ConfigurationMap) {

				return add((ConfigurationMap) overrides);
			}

			for (final String name : overrides.propertyNames()) {

				final String value = overrides.get(name);
				add(name, value);
			}

			return this;
		}

		public Builder add(final ConfigurationMap overrides) {

			final ConfigurationMap config = overrides;
			return add(config.properties);
		}

		public Builder add(final Map<String, String> overrides) {

			for (final Map.Entry<String, String> entry : overrides.entrySet()) {

				final String name = entry.getKey();
				final String value = entry.getValue();
				add(name, value);
			}

			return this;
		}

		public Builder add(final String name, final String value) {

			// A later call for the same name replaces an earlier one, including a pending remove,
			// because the pending map keeps one entry per name.
			this.overrides.put(name, value);
			return this;
		}

		public ConfigurationMap build() {

			final boolean isExistingEmpty = existing.isEmpty();
			// A new instance is made only when there is something to change; calling clear on an
			// already empty map with no additions returns existing itself.
			if ((cleared && !isExistingEmpty) || !this.overrides.isEmpty()) {

				// This copies the existing properties unless clear() was called, then applies the
				// overrides and removals.
				final Map<String, String> modified = cleared ? new LinkedHashMap<>()
						: new LinkedHashMap<>(existing.properties);
				for (final Map.Entry<String, String> override : overrides.entrySet()) {

					final String name = override.getKey();
					final String value = override.getValue();

					// This is an identity comparison against the marker, so only remove() deletes;
					// an add whose value merely has equal content is stored. Example: existing
					// {a=1, b=2}, then remove(a) and add(c, 3), gives {b=2, c=3}.
					if (REMOVED_MARKER == value) {

						modified.remove(name);

					} else {

						modified.put(name, value);
					}
				}

				/* create configuration with new properties */
				return new ConfigurationMap(modified);
			}

			/* no changes to configuration */
			return existing;
		}

		/**
		 * Also discards pending adds and removes, so only calls made after clear() reach the new
		 * map. For example, existing {a=1}, then add(b, 2), clear(), add(c, 3), builds {c=3}.
		 */
		public Builder clear() {

			/* clear any pending modifications */
			overrides.clear();

			/* track that we are clearing the configuration */
			cleared = true;

			return this;
		}

		public Builder remove(final String name) {

			this.overrides.put(name, REMOVED_MARKER);
			return this;
		}

		private boolean cleared;

		private final ConfigurationMap existing;

		private final Map<String, String> overrides;

		/**
		 * A fresh instance, so the identity check in build() can tell it apart from strings passed
		 * in by callers.
		 */
		private static final String REMOVED_MARKER = new String("");
	}

	/**
	 * Gets input stream for configuration content.
	 */
	public InputStream asInputStream() throws IOException {

		return ConfigFiles.toInputStream(this);
	}

	@Override
	public String get(final String name) {

		return this.properties.get(name);
	}

	@Override
	public boolean isEmpty() {

		return properties.isEmpty();
	}

	public Builder modify() {

		return new Builder(this);
	}

	@Override
	public Iterable<String> propertyNames() {

		return this.properties.keySet();
	}

	public Map<String, String> toMap() {

		// Returns the backing map itself, not a copy.
		return this.properties;
	}

	public static Builder builder() {

		// Starts from the shared empty instance, so a builder with no changes returns EMPTY.
		return new Builder(EMPTY);
	}

	public static ConfigurationMap empty() {

		return EMPTY;
	}

	/**
	 * Create a configuration from a map.
	 *
	 * @param properties
	 *            map of properties
	 *
	 * @return configuration instance
	 */
	public static ConfigurationMap from(final Map<String, String> properties) {

		// Copying detaches the result from later changes to the caller's map while keeping its
		// iteration order.
		final Map<String, String> copy = Collections.unmodifiableMap( //
				new LinkedHashMap<>(properties));

		return new ConfigurationMap(copy);
	}

	public static ConfigurationMap from(final Properties properties) {

		return new ConfigurationMap(fromProperties(properties));
	}

	/**
	 * Creates a configuration from alternating property names and values.
	 *
	 * @param propertyPairs
	 *            property pairs
	 *
	 * @return configuration instance
	 */
	public static ConfigurationMap from(final CharSequence... propertyPairs) {

		final Map<String, String> pairs = Immutables.maps().map(propertyPairs);
		return from(pairs);
	}

	public static ConfigurationMap read(final InputStream stream) throws IOException {

		final SortedProperties props = new SortedProperties();
		ConfigFiles.load(props, stream, true);

		return from(props);
	}

	public static ConfigurationMap read(final Path path) throws IOException {

		final SortedProperties props = new SortedProperties();
		ConfigFiles.load(props, path);

		return from(props);
	}

	private ConfigurationMap(final Map<String, String> properties) {

		this.properties = properties;
	}

	private static Map<String, String> fromProperties(final Properties properties) {

		final Map<String, String> copy = new LinkedHashMap<>();

		// Keys are converted with toString, and entries with null values are dropped.
		for (final Map.Entry<Object, Object> entry : properties.entrySet()) {

			final String name = entry.getKey().toString();
			final Object value = entry.getValue();
			if (value != null) {

				copy.put(name, value.toString());
			}
		}

		return Collections.unmodifiableMap(copy);
	}

	private static final ConfigurationMap EMPTY = from(Maps.empty());

	private final Map<String, String> properties;
}
