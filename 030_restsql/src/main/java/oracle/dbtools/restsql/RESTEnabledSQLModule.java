package oracle.dbtools.restsql;

import javax.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.restsql.export.SQLExportServlet;
import oracle.dbtools.restsql.serverside.SQLScriptGenerator;

/**
 * The REST-enabled SQL module.
 */
@Provides
@Named(RESTEnabledSQLModule.NAME)
public class RESTEnabledSQLModule implements DependencyInjectionModule {

  /**
   * The name of this module.
   */
  public static final String NAME = "oracle.dbtools.restsql";

  /**
   * This module is usable only once the common, HTTP, configuration, JDBC and RESTful services
   * modules are present.
   */
  public ModuleDependencies dependencies() {
    return DependencyInjectionModule.requires(CommonModule.class, HttpModule.class, ConfModule.class,
        JDBCCommonModule.class, RESTfulServicesModule.class);
  }

  /**
   * Registers the export servlet, script generator, SQL servlet and script runner start-up as types
   * this module provides for injection.
   */
  public TypeReflections types() {
    return DependencyInjectionModule.types(SQLExportServlet.class, SQLScriptGenerator.class, SQLServlet.class,
        ScriptRunnerApplication.class);
  }
}
