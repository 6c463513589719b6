package oracle.dbtools.common.di;

/**
 * A scope of services. Minimal form, so that the module interface of the plugin API compiles;
 * the common part's helper writes the full class.
 */
public interface Services {

	/**
	 * Builds a scope of services.
	 */
	interface Builder {
	}
}
