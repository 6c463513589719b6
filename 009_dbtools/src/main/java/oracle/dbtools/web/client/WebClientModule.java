/*
 * Registers the web client module with the injection framework under its NAME, declaring that it
 * depends on CommonModule and contributes the WebClients type.
 */
package oracle.dbtools.web.client;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Web client module: provides {@link WebClients}.
 */
@Provides
@Named(WebClientModule.NAME)
public class WebClientModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.web.client";

	@Override
	public ModuleDependencies dependencies() {
		return DependencyInjectionModule.requires(CommonModule.class);
	}

	@Override
	public TypeReflections types() {
		return DependencyInjectionModule.types(WebClients.class);
	}
}
