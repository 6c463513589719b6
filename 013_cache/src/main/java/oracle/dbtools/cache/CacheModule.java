/*
 * Registers this module with the dependency-injection framework. It declares CommonModule as a
 * requirement and contributes CacheConfigurations as the type it provides, so that type can be
 * injected elsewhere.
 */
package oracle.dbtools.cache;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named(CacheModule.NAME)
public class CacheModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.cache";

	@Override
	public ModuleDependencies dependencies() {
		return DependencyInjectionModule.requires(CommonModule.class);
	}

	@Override
	public TypeReflections types() {
		return DependencyInjectionModule.types(CacheConfigurations.class);
	}
	
}
