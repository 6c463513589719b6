package oracle.schema.analysis.util;

/**
 * Reads an analysis setting from a Java system property, then from an environment variable of the
 * same name, and falls back to the given default when neither is set.
 */
public class PropEnv {

	public static String getPropEnv(String name, String defaultValue) {
		String value = System.getProperty(name);
		// Only null falls through; a property set to an empty string wins over the environment.
		if (value == null)
			value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

	public static boolean getPropEnv(String name, boolean defaultValue) {
		String value = getPropEnv(name, (String) null);
		// Anything but true in any case, after trimming, gives false, so a misspelled value
		// overrides a true default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
