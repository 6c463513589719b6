/*
 * Gathers, through injection, the services a SQL or script resource needs over one connection. Six
 * of them go to the base class, and the connection, statement, timing, routing, pagination,
 * collection, JSON and path services stay in public final fields. Recognizers and executors read
 * these fields directly; JSONRecognizer, for instance, parses request bodies with jsonObjects and
 * looks up bind data types on conn.
 */
package oracle.dbtools.rest.script;

import java.sql.Connection;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.jdbc.Dependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * The services a script or SQL resource runs with, over the connection of the request. Subclasses
 * take the same services over another connection.
 */
@Provides(SQLDependencies.class)
public class SQLDependencies extends Dependencies {

  /**
   * The connection the request runs on; bind data types are resolved against it while the body is
   * read.
   */
  public final Connection conn;

  public final JDBCStatements jdbc;

  public final Statements stmts;

  public final ExecutionTimers timers;

  public final ResourceModulePatterns routes;

  /**
   * The pagination of JDBC statements; the same service the base class holds as plain pagination.
   */
  public final JDBCPagination pagination;

  public final JDBCCollectionResources resources;

  /**
   * The parser JSONRecognizer uses to turn the request body text into JSON nodes.
   */
  public final JSONObjects jsonObjects;

  public final PathTemplates pathTemplates;

  @Inject
  public SQLDependencies(Log log,
      Connection conn,
      JDBCStatements jdbc,
      Statements stmts,
      ExecutionTimers timers,
      ResourceModulePatterns routes,
      JDBCPagination pagination,
      JDBCCollectionResources resources,
      Configuration conf,
      JSONObjects jsonObjects,
      JSONStreams jsonStreams,
      ResourceIdentifiers ids,
      ResultSets resultSets,
      PathTemplates pathTemplates) {
    // The same pagination object goes to the base class and to the field below, so both views of
    // it stay one service.
    super(log, jsonStreams, ids, resultSets, pagination, conf);
    this.conn = conn;
    this.jdbc = jdbc;
    this.stmts = stmts;
    this.timers = timers;
    this.routes = routes;
    this.pagination = pagination;
    this.resources = resources;
    this.jsonObjects = jsonObjects;
    this.pathTemplates = pathTemplates;
  }
}
