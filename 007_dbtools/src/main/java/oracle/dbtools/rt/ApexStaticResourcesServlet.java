/*
 * Serves GET requests under r/ by calling a database handler statement with the requested path,
 * then letting an OracleWebAgent write the handler's output to the HTTP response. The constructor
 * picks one connection, preferring the optional apex connection over the plsql one, and picks the
 * matching statement. Both statements are built once from SQL text files when the class loads.
 * With no connection at all, every request is refused with a forbidden error, and otherwise the
 * connection is handed to a ConnectionCleanup after each request.
 */
package oracle.dbtools.rt;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.ucp.ConnectionCleanup;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

/**
 * Servlet to handle APEX static resources request.
 */
@Provides
@Dispatches(@PathTemplate("r/:path*"))
public class ApexStaticResourcesServlet extends HttpServlet {
   /**
    * Shared by every request: the apex connection when one was injected, otherwise the plsql one,
    * and null when neither was.
    */
   private final Connection conn;
   private final ConnectionCleanup cleanup;
   private final Statement handlerStatement;
   private final JDBCStatements jdbc;
   private final OracleWebAgent owa;
   private final PathTemplates pathTemplates;

	@Inject
	ApexStaticResourcesServlet(
			Log log,
			@Optional @Named("apex") Connection apexWorkspaceSchema,
			@Named("plsql") Connection plsqlGateway,
			JDBCStatements jdbc,
			IOStreams streams,
			PathTemplates pathTemplates,
			@Named("owa.trace.sql") boolean trace) {
		this.conn = apexWorkspaceSchema == null ? plsqlGateway : apexWorkspaceSchema;
		this.cleanup = this.conn == null ? null : new ConnectionCleanup(log, true);
		this.jdbc = jdbc;
		this.owa = this.conn == null ? null :
				new OracleWebAgent(log, new ResourceGeneratorConnections(this.conn, null, null), jdbc, streams, trace);
		this.pathTemplates = pathTemplates;
		// The statement choice follows whether the apex connection was injected, not which
		// connection ended up in conn, so a null apex connection always pairs the plsql connection
		// with the no-schema statement.
		this.handlerStatement = apexWorkspaceSchema == null
				? NO_SCHEMA_HANDLER_STMT :
		        SCHEMA_HANDLER_STMT;
	}


	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// owa is null exactly when conn is null, so this check also guards every use of conn
		// below.
		if (owa == null) {
			throw new ForbiddenException();
		}

    	PathTemplateMatch match = pathTemplates.matchedTemplate(request);
    	MultiMap<String, String> uriParameters = match.parameters();

		try (BindableCall call = jdbc.call(conn, handlerStatement)){
			// The handler is called with the requested path and the OracleWebAgent
			// renders the result to the servlet response.
			owa.init(request);
			Map<String, Object> params = new LinkedHashMap<>();
			// The value captured by the path part of the r/:path* template is bound under the
			// parameter name url.
			params.put("url", uriParameters.get("path"));
			call.bind(params);
			call.execute();
			// Runs only after execute returns; if execute throws a SQLException, nothing is
			// rendered and a server error is raised instead.
			owa.renderResponse(response);
		} catch (SQLException e) {
			throw new InternalServerException(e);
		}
		finally {
			// release the connection
			if (cleanup != null) {
				// The try-with-resources has already closed the call by now, so the connection is
				// cleaned up only after its statement is released. cleanup is non-null whenever
				// conn is, so this runs on every request that passes the forbidden check.
				cleanup.cleanup(conn);
			}
		}
	}

    private static final String _NO_SCHEMA_HANDLER_STMT_SQL =
        Text.load( ApexStaticResourcesServlet.class, "apex_noschema_static_resource.sql" );

    private static final String _SCHEMA_HANDLER_STMT_SQL =
        Text.load( ApexStaticResourcesServlet.class, "apex_schema_static_resource.sql" );

    private final static Statement NO_SCHEMA_HANDLER_STMT;
    private final static Statement SCHEMA_HANDLER_STMT;

    static {
        // Built once at class load from the loaded SQL text; each servlet instance only chooses
        // between these two shared statements.
        NO_SCHEMA_HANDLER_STMT = (Statement) Statements.getInstance().call()
            .append(_NO_SCHEMA_HANDLER_STMT_SQL)
            .build();

        SCHEMA_HANDLER_STMT = (Statement) Statements.getInstance().call()
            .append(_SCHEMA_HANDLER_STMT_SQL)
            .build();
    }
	private static final long serialVersionUID = 1633951978302063749L;
}
