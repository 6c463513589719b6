package oracle.dbtools.plugin.api.conf;

/**
 * A set of named configuration values.
 */
public interface Configuration {

	/**
	 * The value of the setting, or null if it is not set.
	 */
	String get(String name);

	/**
	 * The value of the setting, or {@code defaultValue} if it is not set.
	 */
	default String get(String name, String defaultValue) {
		final String value = get(name);
		// Only an unset setting falls back to the default; any value that is set is returned as it
		// is.
		return value == null ? defaultValue : value;
	}

	/**
	 * The value of a secret setting, such as a password, or null if it is not set.
	 */
	default String getPassword(String name) {
		// By default read the same way as get.
		return get(name);
	}

	/**
	 * The names of all the settings that are set.
	 */
	Iterable<String> propertyNames();
}
