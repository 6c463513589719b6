/*
 * Declares a dependency injection module, published under the name "oracle.dbtools.entrypoint",
 * that depends on the common and configuration modules and adds the plugin life-cycle and entry
 * point settings types to the application.
 */
package oracle.dbtools.entrypoint;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.app.PluginLifeCycles;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A container for command line entry point types.
 *
 */
@Provides @Named(EntryPointModule.NAME)
public class EntryPointModule implements DependencyInjectionModule
{
  @Override
  public ModuleDependencies dependencies()
  {
    return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class);
  }

  @Override
  public TypeReflections types()
  {
    // Listing EntryPointSettings brings its named resource.templates.enabled setting, which
    // defaults to false, into this module's types.
    return DependencyInjectionModule.types(PluginLifeCycles.class, EntryPointSettings.class);
  }

/**
 * The name of this module.
 */
public static final String NAME = "oracle.dbtools.entrypoint";
}
