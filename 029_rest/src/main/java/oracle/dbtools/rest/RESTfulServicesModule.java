/*
 * Declares the RESTful services module for the plugin dependency injection framework. dependencies
 * names the modules this one needs loaded before it. types hands over the classes it contributes,
 * including catalog servlets, resource generators, JDBC dispatch and resource providers, static
 * module support, caches, pagination, privilege mappings, settings and the JSON filter builder.
 * Both methods return fixed class lists built from literals, and the module class itself carries
 * @Provides and is named through @Named by the NAME constant.
 */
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
import oracle.dbtools.rest.metadata.catalog.swagger.BindExtractorImpl;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.requests.RequestParametersProvider;
import oracle.dbtools.rest.metadata.catalog.swagger.ORDSTypes;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.SQLParameters;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorImpl;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorTypesServlet;
import oracle.dbtools.query.filtering.impl.ClauseBuilderProvider;
import oracle.dbtools.rest.resource.cache.CachedResourceDispatcher;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.generator.csv.CSVQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.etag.EntityTagGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONCollectionResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONFeedResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONItemResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryOneRowResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.media.MediaResourceGenerator;
import oracle.dbtools.rest.resource.generator.plsql.PLSQLGenerator;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceStatementsProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.LegacyFeedResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryResource;
import oracle.dbtools.rest.resource.jdbc.LegacyResultSets;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectCollectionGenerator;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectCreateGenerator;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectDeleteGenerator;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectItemGenerator;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectUpdateGenerator;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;
import oracle.dbtools.rest.resource.privileges.cache.CachedPrivilegeMappings;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorsProvider;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooksProvider;
import oracle.dbtools.rest.resource.modules.ResourceModulePatternsProvider;
import oracle.dbtools.rest.resource.modules.xml.StaticManifests;
import oracle.dbtools.rest.resource.modules.xml.StaticModuleRoutes;
import oracle.dbtools.rest.resource.modules.xml.StaticModules;
import oracle.dbtools.rest.resource.modules.xml.StaticModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticPrivileges;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModulesProvider;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;
import oracle.dbtools.rest.versioning.APIDescriptionConnectionSchemaTypePatterns;

/**
 * Registers the RESTful services types with dependency injection under NAME.
 */
@Provides
@Named(RESTfulServicesModule.NAME)
public class RESTfulServicesModule implements DependencyInjectionModule {

  public static final String NAME = "oracle.dbtools.rest";

  /**
   * The arguments are module classes, not instances. As ModuleDependencies describes, they are the
   * modules to load before this one, in the order written here.
   */
  @Override
  public ModuleDependencies dependencies() {
    return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, HttpModule.class,
        JDBCCommonModule.class);
  }

  @Override
  public TypeReflections types() {
    // Every class imported for this list appears in it exactly once, and none repeats. The list
    // spans several packages below oracle.dbtools.rest and one from
    // oracle.dbtools.query.filtering.impl. ClauseBuilderProvider, shown in this document, is among
    // them: it carries @Provides, has an @Inject constructor and implements ClauseBuilder.
    return DependencyInjectionModule.types(BindExtractorImpl.class,
        ORDSTypes.class,
        OpenAPIModelGeneratorImpl.class,
        SQLParameters.class,
        SwaggerCatalogItemsServlet.class,
        SwaggerCatalogServlet.class,
        SwaggerModelGeneratorImpl.class,
        ResourceIdentifiersProvider.class,
        ResourceGeneratorConnections.class,
        ResourceGeneratorTypesServlet.class,
        ResourceGeneratorsProvider.class,
        EntityTagGenerator.class,
        JDBCResourceStatementsProvider.class,
        JDBCDispatchHooksProvider.class,
        ResourceModulePatternsProvider.class,
        StaticManifests.class,
        StaticModuleRoutes.class,
        StaticModules.class,
        StaticModulesDispatcher.class,
        StaticPrivileges.class,
        XMLResourceModulesProvider.class,
        RESTfulServicesSettings.class,
        APIDescriptionConnectionSchemaTypePatterns.class,
        ClauseBuilderProvider.class,
        CachedResourceDispatcher.class,
        SchemaCaches.class,
        ResourceGeneratorSQLDependencies.class,
        CSVQueryResourceGenerator.class,
        ResourceGeneratorErrors.class,
        JSONCollectionResourceGenerator.class,
        JSONFeedResourceGenerator.class,
        JSONItemResourceGenerator.class,
        JSONQueryOneRowResourceGenerator.class,
        JSONQueryResourceGenerator.class,
        MediaResourceGenerator.class,
        PLSQLGenerator.class,
        JDBCCollectionResourcesProvider.class,
        JDBCResourceDispatcher.class,
        JDBCResourcesProvider.class,
        LegacyFeedResource.class,
        LegacyQueryOneRowResource.class,
        LegacyQueryResource.class,
        LegacyResultSets.class,
        ResultSets.class,
        JDBCPrivilegeConstraints.class,
        JDBCObjectCollectionGenerator.class,
        JDBCObjectCreateGenerator.class,
        JDBCObjectDeleteGenerator.class,
        JDBCObjectItemGenerator.class,
        JDBCObjectUpdateGenerator.class,
        PaginationProvider.class,
        CachedPrivilegeMappings.class,
        JDBCPrivilegeMappings.class,
        SQLDependencies.class,
        RequestParametersProvider.class,
        OracleWebAgent.class);
  }
}
