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
		@PathTemplate(name = "metadata_ddl_gen", value = "/_sdw/modeler/metadata/ddlgen")
})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class MetadataDDLGen extends HttpServlet {

	private final Connection conn;
	private final Logger log;
	final SQLDependencies sqlDeps;

	@Inject
	public MetadataDDLGen(Connection conn, Logger log, SQLDependencies sqlDeps) {
		this.conn = conn;
		this.log = log;
		this.sqlDeps = sqlDeps;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {

		// We need to read body of POST which is a JSON array representing objects
		// in metadata to generate DDL and that DDL to be applied to DB if parameter
		// apply is true

		try {
			if (conn != null) {
				response.setContentType(DMWUtil.CT_TEXT);

				try {
					String ddl = DMWUtil.getEditedObjectDDL(conn, request, response, log);
					ddl = ddl.trim();
					// Empty DDL gives an empty response in both modes.
					if (!ddl.isEmpty()) {

						String apply = request.getParameter("apply");
						// The DDL is executed only when "apply" parses as true; otherwise it is
						// returned as text.
						boolean execute = DMWUtil.getBoolean(apply, false);
						if (execute && !ddl.isEmpty()) {
							// SERVEROUTPUT is turned on as a preamble to the executed DDL
							ddl = "SET SERVEROUTPUT ON \n" + ddl;

							DMWUtil.executeDDL(request, response, ddl, log, sqlDeps);
						} else {
							response.getWriter().print(ddl);
						}
					}
				} catch (Exception e) {
					// Failures here are only logged; the client gets whatever was written so far
					// with the default status.
					logError("path - osddmw_metadata_ddlgen", e);
				}
			}
		} catch (Throwable e) {
			logError("doPost() - top", e);
		}
	}

	private void logError(String message, Throwable exception) {
		if (log != null) {
			log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
		}
	}
}
