/*
 * Tells the dependency injection framework two things: which modules this module requires, and
 * which of its classes it registers for injection. dependencies() names the required modules, and
 * types() lists the classes to register. The NAME constant is also the value of the @Named
 * annotation on the class, so the module and its string identifier are the same.
 */
package oracle.dbtools.dbapi;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBVerifierImpl;
import oracle.dbtools.dbapi.dbca.JobRequestHandlerImpl;
import oracle.dbtools.dbapi.dbca.JobRequestValidator;
import oracle.dbtools.dbapi.openservicebroker.OSBDelegates;
import oracle.dbtools.dbapi.openservicebroker.OpenServiceBrokerServlet;
import oracle.dbtools.dbapi.openservicebroker.OpenServiceBrokerSettings;
import oracle.dbtools.dbapi.util.JSONRequestParametersProvider;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.url.mapping.URLMappingModule;

/**
 * Registers the database API types with dependency injection under NAME: its settings, the
 * connection types of its admin paths, the open service broker, and the helpers of its dbca and
 * pluggable database services.
 */
@Provides
@Named(DBAPIModule.NAME)
public class DBAPIModule implements DependencyInjectionModule {

    @Override
    public ModuleDependencies dependencies() {
        // Names the six modules this one requires: common, configuration, HTTP, JDBC common, URL
        // mapping and RESTful services.
        return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, HttpModule.class,
                JDBCCommonModule.class, URLMappingModule.class, RESTfulServicesModule.class);
    }

    @Override
    public TypeReflections types() {
        // The module lists itself among its own types, beside the admin resources, the settings
        // and the service helpers. A class left out of this list is not registered by this module.
        return DependencyInjectionModule.types(
                DBAPIModule.class,
                DBAPIAdminResources.class,
                DBAPISettings.class,
                CDBSQLDependencies.class,
                PDBVerifierImpl.class,
                JobRequestHandlerImpl.class,
                JobRequestValidator.class,
                OSBDelegates.class,
                OpenServiceBrokerServlet.class,
                OpenServiceBrokerSettings.class,
                JSONRequestParametersProvider.class);
    }

    public static final String NAME = "oracle.dbtools.dbapi";
}
