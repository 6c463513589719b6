/*
 * Concrete loader that hands each resolved configuration to a ConfiguredPoolDataSourceImplLoader,
 * and inherits the id and HasConfiguration lookups from its base class.
 */
package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.ConnectionPoolException;

final class ConfiguredPoolDataSourceLoaderImpl extends ConfiguredPoolDataSourceLoader<ConfiguredPoolDataSource> {

	private final ConfiguredPoolDataSourceImplLoader loader;
	
	ConfiguredPoolDataSourceLoaderImpl(DatabasePoolConfigurations confs,ConfiguredPoolDataSourceImplLoader loader) {
		super(confs);
		this.loader = loader;
	}

	@Override
	public ConfiguredPoolDataSource load(DatabasePoolConfiguration conf) throws ConnectionPoolException {
		return loader.load(conf);
	}
}
