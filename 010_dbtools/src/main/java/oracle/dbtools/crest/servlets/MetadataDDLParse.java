/*
 * Accepts a POST at /_sdw/modeler/metadata/ddlparse and passes the request body to
 * DMWUtil.osddmw_metadata_ddlparse, which writes a JSON response. Without a connection, nothing is
 * written.
 */
package oracle.dbtools.crest.servlets;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.rest.script.SQLDependencies;

@Provides
@Dispatches({
		@PathTemplate(name = "metadata_ddl_gen", value = "/_sdw/modeler/metadata/ddlparse")
})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class MetadataDDLParse extends HttpServlet {

	private final Connection conn;
	private final Logger log;
	final SQLDependencies sqlDeps;

	@Inject
	public MetadataDDLParse(Connection conn, Logger log, SQLDependencies sqlDeps) {
		this.conn = conn;
		this.log = log;
		this.sqlDeps = sqlDeps;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {

		// We need to read body of POST which is a JSON array representing
		// DDL statements to parse and to verify syntax for or perform
		// syntax highlighting ranges

		try {

			if (conn != null) {

				response.setContentType(DMWUtil.CT_JSON_UTF8);

				// The inner catch logs ordinary exceptions with the handler's path label. The
				// outer catch takes Errors and anything else thrown.
				try {
					DMWUtil.osddmw_metadata_ddlparse(conn, request, response, log);
				} catch (Exception e) {
					logError("path - osddmw_metadata_ddlparse", e);
				}
			}

		} catch (Throwable e) {
			logError("doPost() - top", e);
		}

	}

	// Logging is skipped when no logger was injected.
	private void logError(String message, Throwable exception) {
		if (log != null) {
			log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
		}
	}
}
