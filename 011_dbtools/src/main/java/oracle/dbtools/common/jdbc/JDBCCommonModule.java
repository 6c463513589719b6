/*
 * Declares the dependency-injection module of the common JDBC component under the NAME constant.
 * It states which modules must come first and which types it contributes. The listed types cover
 * JDBC settings, statement providers, data source targets and URLs, result sets, pool creation,
 * loading and destruction, resource tracking, local and remote tenant mappings, and authenticated
 * schemas.
 */
package oracle.dbtools.common.jdbc;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.config.db.DatabasePoolDestroyer;
import oracle.dbtools.common.config.db.DatabasePools;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.config.db.JDBCResourceTracker;
import oracle.dbtools.common.config.db.UniversalConnectionPoolManagerProvider;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.common.stmt.InsertStatementsProvider;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.dbtools.common.stmt.jdbc.JDBCStatementsProvider;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.jdbc.pools.local.LocalDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigurations;
import oracle.dbtools.jdbc.pools.local.LocalResourceModules;
import oracle.dbtools.jdbc.pools.local.LocalTenantMappingLoader;
import oracle.dbtools.jdbc.pools.remote.RemoteTenantMappingLoader;
import oracle.dbtools.json.jdbc.ResultSets;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The services of the common JDBC component: settings, statements, data source targets and URLs.
 */
@Provides
@Named(JDBCCommonModule.NAME)
public class JDBCCommonModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.common.jdbc";

	@Override
	public ModuleDependencies dependencies() {
		// CommonModule and ConfModule are declared as required, so the types listed below may
		// depend on services those modules supply.
		return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class);
	}

	@Override
	public TypeReflections types() {
		// Only the classes in this list are contributed by this module; a new injectable type of
		// this component is not picked up here unless its class is added.
		return DependencyInjectionModule.types(JDBCSettings.class,
				StatementsProvider.class,
				InsertStatementsProvider.class,
				JDBCStatementsProvider.class,
				DataSourceTargetsProvider.class,
				DatabaseURLs.class,
				ResultSets.class,
				DatabasePools.class,
				ConfiguredPoolDataSourceImplLoader.class,
				DatabasePoolDestroyer.class,
				UniversalConnectionPoolManagerProvider.class,
				JDBCResourceTracker.class,
				LocalPoolConfigDependencies.class,
				LocalPoolConfigurations.class,
				JDBCTenantMappings.class,
				LocalDependencies.class,
				LocalResourceModules.class,
				LocalTenantMappingLoader.class,
				RemoteTenantMappingLoader.class,
				JDBCAuthenticatedSchemas.class);
	}
}
