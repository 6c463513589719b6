/*
 * Declares the dependency-injection module for configuration. It names the modules that must be
 * loaded first and the types it adds to the container, which the framework reads through
 * dependencies() and types().
 */
package oracle.dbtools.conf;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.fs.LocalConfigurationSerializer;
import oracle.dbtools.conf.rest.ConfigPrivilegeProvider;
import oracle.dbtools.conf.rest.ConfigurationsServlet;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.events.EventBusProvider;
import oracle.dbtools.fs.FileSystemTreesProvider;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.web.client.WebClientModule;

/**
 * Configuration module.
 */
@Provides
@Named("oracle.dbtools.conf")
public class ConfModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.conf";

	@Override
	public ModuleDependencies dependencies() {

		// The common and web-client modules are required for this module's registered types to
		// resolve.
		return DependencyInjectionModule.requires( //
				CommonModule.class, //
				WebClientModule.class //
		);
	}

	@Override
	public TypeReflections types() {

		return DependencyInjectionModule.types( //
				ConfigPrivilegeProvider.class, //
				ConfigurationsServlet.class, //
				LocalConfigurationSerializer.class, //
				Wallets.class, //
				ConfSettings.class, //
				EventBusProvider.class, //
				FileSystemTreesProvider.class //
		);
	}
}
