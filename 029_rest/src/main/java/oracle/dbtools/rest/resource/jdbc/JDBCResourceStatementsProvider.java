/*
 * Builds call and query statements from the metadata's content text, adds each declared parameter,
 * then registers implicit parameters on the built statement. For a query, OUT parameters are
 * dropped and INOUT parameters are added as IN. For a call, every declared parameter is added
 * unchanged.
 */
package oracle.dbtools.rest.resource.jdbc;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

@Provides
public class JDBCResourceStatementsProvider implements JDBCResourceStatements{
    private final Log log;
    private final Statements stmts;

    @Inject
    public JDBCResourceStatementsProvider(Log log, Statements stmts) {
        this.log = log;
        this.stmts = stmts;
    }

    @Override
    public Statement call(ResourceGeneratorMetadata metadata) {
        Statement.Builder stmt = stmts.call().append(metadata.content().text());
        Statement withExplicitParameters = parameters(stmt, metadata).build();
        // Explicit parameters are added before implicit registration, so registration sees the
        // fully built statement.
        return ImplicitParameter.register(withExplicitParameters);
    }

    @Override
    public Statement query(ResourceGeneratorMetadata metadata) {
        Statement.Builder stmt = stmts.query().append(metadata.content().text());
        Statement withExplicitParameters = parameters(stmt, metadata).build();
        return ImplicitParameter.register(withExplicitParameters);
    }

    private Statement.Builder parameters(Statement.Builder stmt, ResourceGeneratorMetadata metadata) {
        // The type comes from the builder, QUERY for stmts.query() and the call type for
        // stmts.call(), and it decides how access modes are adjusted.
        Statement.Type type = stmt.type();
        for (ResourceGeneratorParameter parameter : metadata.parameters()) {
            ParameterAccess access = parameter.access();
            boolean ignored;
            ResourceGeneratorParameter modified = parameter;
            // An OUT parameter is ignored only on a query; the same parameter on a call is kept.
            ignored = Statement.Type.QUERY == type && ParameterAccess.OUT == access;
            if (ignored) {
                log.fine("Ignoring OUT parameter: " + parameter.name() + " on a query");
            }
            if (Statement.Type.QUERY == type && ParameterAccess.INOUT == access) {
                log.fine("Treating INOUT parameter: " + parameter.name() + " on a query as an IN parameter");
                // A copy with IN access replaces the parameter, and the original stays unchanged.
                modified = parameter.modify().access(ParameterAccess.IN).build();
            }
            if (!ignored) {
                // The parameter is added under its original name, using the adjusted copy where
                // one was made.
                stmt.parameter(parameter.name(), modified);
            }
        }
        return stmt;
    }
}
