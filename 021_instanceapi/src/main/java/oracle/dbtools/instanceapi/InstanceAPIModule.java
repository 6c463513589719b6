/*
 * Registers a dependency injection module that declares, through its two overrides, the modules it
 * relies on and the concrete types it contributes to the framework.
 */
package oracle.dbtools.instanceapi;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The instance API module: the status and database pools servlets, the instance token constraint
 * that guards them, and their settings.
 */
@Provides
@Named(InstanceAPIModule.NAME)
public class InstanceAPIModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.instanceapi";

	@Override
	public ModuleDependencies dependencies()
	{
		// Each listed module must also be present, or the types below lack the services they are
		// built from.
		return DependencyInjectionModule.requires(CommonModule.class,
				HttpModule.class,
				ConfModule.class,
				JDBCCommonModule.class);
	}

	@Override
	public TypeReflections types()
	{
		return DependencyInjectionModule.types(DatabasePoolsServlet.class,
				InstanceAPISettings.class,
				InstanceTokenAuthorizationConstraint.class,
				StatusServlet.class);
	}

}
