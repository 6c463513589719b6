/*
 * Provides a SQLDependencies variant, registered under its own class, whose database connection is
 * the one injected under the name "cdb_admin". All other collaborators are passed unchanged to the
 * superclass.
 */
package oracle.dbtools.dbapi.connections;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;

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
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Registering under CDBSQLDependencies.class lets callers ask for this connection-specific bundle
 * by type, apart from the base SQLDependencies.
 */
@Provides(CDBSQLDependencies.class)
public class CDBSQLDependencies extends SQLDependencies 
{
	 @Inject
	 public CDBSQLDependencies(Log log, 
             @Named("cdb_admin") Connection conn, 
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
             PathTemplates pathTemplates
             ) throws Exception 
	 {
	   // Argument order must match the superclass constructor. Because this constructor declares
	   // throws Exception, any failure in the superclass propagates out of injection.
	   super (log, conn, jdbc, stmts, timers, routes, pagination, resources, conf, jsonObjects, jsonStreams, ids, resultSets, pathTemplates);
	 }
}
