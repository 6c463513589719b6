package oracle.dbtools.common.jdbc.provider;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * The data source targets of the running instance, for code that cannot have them injected (such
 * as principals read back from a serialized form).
 */
public final class LegacyDataSourceTargets {

	private LegacyDataSourceTargets() {
	}

	/**
	 * The targets found by {@link #setup(InstanceLocator)}, or null before it.
	 */
	public static DataSourceTargets instance() {
		return instance;
	}

	/**
	 * Takes the data source targets of the instance.
	 */
	public static void setup(InstanceLocator locator) {
		// Null when the locator has none. volatile makes a value set on one thread visible to
		// readers on others; calling setup again replaces it.
		instance = locator.select(DataSourceTargets.class).getOrNull();
	}

	private static volatile DataSourceTargets instance;
}
