/*
 * Registers the JSON package as a dependency injection module named oracle.dbtools.json, declaring
 * the module it needs and the types it contributes to the container.
 */
package oracle.dbtools.json;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Module definition for JSON to this package.
 */
@Named("oracle.dbtools.json")
@Provides
public class JSONModule implements DependencyInjectionModule
{
  //~ Methods ----------------------------------------------------------------

  @Override public ModuleDependencies dependencies()
  {
    // Declares the common module as a required dependency.
    return DependencyInjectionModule.requires(CommonModule.class);
  }

  @Override public TypeReflections types()
  {
    // Contributes the JSON object and stream providers and the JSON settings type for injection.
    return
      DependencyInjectionModule.types(
          JSONObjectsProvider.class,
          JSONStreamsProvider.class,
        JSONSettings.class);
  }


  //~ Static fields/initializers ---------------------------------------------

  /**
   * The name of this module; {@value}
   */
  public static final String NAME         = "oracle.dbtools.json";

}
