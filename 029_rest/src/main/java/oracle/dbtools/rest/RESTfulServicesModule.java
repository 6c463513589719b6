package oracle.dbtools.rest;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorsProvider;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooksProvider;
import oracle.dbtools.rest.resource.modules.ResourceModulePatternsProvider;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModulesProvider;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;

/**
 * Registers the RESTful services types with dependency injection under NAME.
 */
@Provides
@Named(RESTfulServicesModule.NAME)
public class RESTfulServicesModule implements DependencyInjectionModule {

  public static final String NAME = "oracle.dbtools.rest";

  @Override
  public ModuleDependencies dependencies() {
    return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, HttpModule.class,
        JDBCCommonModule.class);
  }

  @Override
  public TypeReflections types() {
    return DependencyInjectionModule.types(RESTfulServicesSettings.class,
        ResourceGeneratorsProvider.class,
        JDBCDispatchHooksProvider.class,
        ResourceModulePatternsProvider.class,
        XMLResourceModulesProvider.class,
        SQLDependencies.class);
  }
}
