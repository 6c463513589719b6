/*
 * Registers the URL mapping module with the dependency injection framework under the name
 * oracle.dbtools.url.mapping. dependencies declares five required modules: common, configuration,
 * JDBC common, cache and HTTP. types lists the classes this module contributes. These cover
 * request mappers, database-backed mappings and JDBC data sources, file and tenant mappings,
 * legacy loaders and node mapping. Adding a new injectable class to the module means listing it in
 * types.
 */
package oracle.dbtools.url.mapping;

import javax.inject.Named;

import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.cloud.LegacyCloudTenantMappingLoader;
import oracle.dbtools.url.mapping.db.ConnectionSchemaTypePatterns;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.db.JDBCDataSourcesProvider;
import oracle.dbtools.url.mapping.db.targets.SchemaTargetsProvider;
import oracle.dbtools.url.mapping.defaultpool.LegacyTenantMappingLoader;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.file.MapURL;
import oracle.dbtools.url.mapping.file.PoolConfigs;
import oracle.dbtools.url.mapping.file.PoolConfigsSerializer;
import oracle.dbtools.url.mapping.node.NodeMapper;
import oracle.dbtools.url.mapping.node.NodeURLMapper;
import oracle.dbtools.url.mapping.tenant.TenantMappingFilter;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

@Provides
@Named(URLMappingModule.NAME)
public class URLMappingModule implements DependencyInjectionModule {

    @Override
    public ModuleDependencies dependencies() {
        // Declares modules this one requires; the order of the list carries no meaning shown in
        // this code.
        return DependencyInjectionModule.requires(
            CommonModule.class,
            ConfModule.class,
            JDBCCommonModule.class,
            CacheModule.class,
            HttpModule.class);
    }

    @Override
    public TypeReflections types() {
        // Eighteen classes, this module itself among them; RequestMappersProvider is the only
        // other one from this package, the rest come from the cloud, db, defaultpool, file, node
        // and tenant subpackages.
        return DependencyInjectionModule.types(
                RequestMappersProvider.class,
                URLMappingModule.class,
                LegacyCloudTenantMappingLoader.class,
                ConnectionSchemaTypePatterns.class,
                DatabaseURLMappingDependencies.class,
                DatabaseURLMappingsProvider.class,
                JDBCDataSourcesProvider.class,
                SchemaTargetsProvider.class,
                LegacyTenantMappingLoader.class,
                FileTenantMappings.class,
                MapURL.class,
                PoolConfigs.class,
                PoolConfigsSerializer.class,
                NodeMapper.class,
                NodeURLMapper.class,
                TenantMappingFilter.class,
                TenantMappingIdentifiers.class,
                TenantMappings.class);
    }

    public static final String NAME = "oracle.dbtools.url.mapping";

}
