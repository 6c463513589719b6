/*
 * Declares the gateway's dependency injection module: dependencies() names the modules that must
 * be present and types() names the classes the container manages for it.
 */
package oracle.dbtools.apex;

import javax.inject.Named;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.ModApexStats;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the six listed types with the container. It needs the common, HTTP, configuration and
 * JDBC modules to be present.
 */
@Provides
@Named(PLSQLGatewayModule.NAME)
public class PLSQLGatewayModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.apex";
	
	@Override
	public ModuleDependencies dependencies() 
	{
		return DependencyInjectionModule.requires(CommonModule.class,
				HttpModule.class,
				ConfModule.class,
				JDBCCommonModule.class);
	}

	@Override
	public TypeReflections types() 
	{		
		return DependencyInjectionModule.types(ValidatedProceduresCache.class,
				ModApexStats.class,
				ModApex.class,
				ModApexLifecycle.class,
				ModApexSettings.class,
				OWAProcedures.class);
	}
	
}
