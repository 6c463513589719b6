/*
 * Supplies the SQL dependency bundle that resource generators use, registered under its own class
 * rather than as the general SQLDependencies. It receives logging, JDBC and statement helpers,
 * timers, route patterns, pagination, collection resources, configuration, JSON and identifier
 * services by injection. It passes all of them to the superclass unchanged, except that the
 * connection comes from ResourceGeneratorConnections.
 */
package oracle.dbtools.rest.resource.generator;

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
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * SQL dependencies for resource generators
 */
@Provides(ResourceGeneratorSQLDependencies.class)
public class ResourceGeneratorSQLDependencies extends SQLDependencies {

    @Inject
    public ResourceGeneratorSQLDependencies(Log log,
        ResourceGeneratorConnections conn,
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
        PathTemplates pathTemplates)
    {

        // getConnection() is called once, during construction, and its result is the connection
        // the superclass receives.
        super(log, conn.getConnection(), jdbc, stmts, timers, routes, pagination, resources, conf, jsonObjects,
            jsonStreams, ids, resultSets, pathTemplates);

    }
}
