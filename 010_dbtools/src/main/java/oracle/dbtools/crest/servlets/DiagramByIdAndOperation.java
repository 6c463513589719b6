/*
 * Serves per-diagram operations at /_sdw/modeler/diagrams/:id/:oper through GET only. Any URL
 * ending in .css is answered first with a stylesheet from MetaFileLoader, without checking the
 * template or the connection. Otherwise the oper segment picks one DiagramUtil handler (ddl,
 * mdddl, metadata, report, diagram, thumbnailtest). An unknown oper leaves the response empty.
 * Errors are logged and not rethrown.
 */
package oracle.dbtools.crest.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
@Dispatches({
		@PathTemplate(name = "diagram_by_id_and_oper", value = "/_sdw/modeler/diagrams/:id/:oper"),
		@PathTemplate(name = "diagram_by_id_and_oper_", value = "/_sdw/modeler/diagrams/:id/:oper/")
})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class DiagramByIdAndOperation extends HttpServlet {

	private final Connection conn;
	private final Logger log;
	private final PathTemplates pathTemplates;

	@Inject
	public DiagramByIdAndOperation(Connection conn, Logger log, PathTemplates pathTemplates) {
		this.conn = conn;
		this.log = log;
		this.pathTemplates = pathTemplates;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		try {

			String url = request.getRequestURL().toString();

			// for diagram ID we may have  trailing slash
			if (url.endsWith("/")) {
				// The slash is removed so that both the .css test and the file name taken after
				// the last slash see the bare name.
				url = url.substring(0, url.length() - 1);
			}

			if (url.endsWith(".css")) {
				// Sets a static flag on MetaFileLoader before loading the stylesheet, so it stays
				// set for every later caller in the process.
				MetaFileLoader.DMWEB = true;
				int ind = url.lastIndexOf('/');
				// For a URL ending in /diagrams/5/style.css this yields style.css.
				String fname = url.substring(ind + 1);
				String file = MetaFileLoader.getCSSresurceAsString(fname);
				response.setContentType(DMWUtil.CT_CSS);
				try {
					response.getWriter().print(file);
				} catch (IOException e1) {
					logError(" processing CSS", e1);
				}
				return;
			}

			PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
			if (matched == null || matched.name() == null) {
				return;
			}

			if (conn == null) {
				response.setContentType(DMWUtil.CT_TEXT);
				append(response, "DMWeb - no connection at: ");
				append(response, request.getContextPath() + "---" + request.getRequestURL());
				return;
			}

			String id = matched.parameters().get("id");

			String oper = matched.parameters().get("oper");

			// Guards the switch below, which would throw on a null oper string.
			if (id == null || id.isEmpty() || oper == null) {
				return;
			}

			switch (oper) {
				case "ddl":
					DiagramUtil.processDiagramDDLRequest(conn, request, response, id, log);
					break;
				case "mdddl":
					DiagramUtil.processDiagram_MD_DDLRequest(conn, request, response, id, log);
					break;
				case "metadata":
					// Only the metadata operation sets its content type here; the other handlers
					// set their own.
					response.setContentType(DMWUtil.CT_JSON_UTF8);
					DiagramUtil.processDiagramMetadataRequest(conn, request, response, id, log);
					break;

				case "report":
					DiagramUtil.processDiagramReportRequest(conn, request, response, id, log);
					break;
				case "diagram":
					DiagramUtil.processDiagramDiagramRequest(conn, request, response, id, log);
					break;

				case "thumbnailtest":
					DiagramUtil.processDiagramThumbnailTestRequest(conn, request, response, id, log);
					break;

			}

		} catch (Throwable e) {
			logError("doGet() - top", e);
		}
	}

	// Logging is skipped when no logger was injected.
	private void logError(String message, Throwable exception) {
		if (log != null) {
			log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
		}
	}

	// Write failures are logged and swallowed so that a message split over several calls never
	// throws.
	private void append(HttpServletResponse response, String text) {
		try {
			response.getWriter().append(text);
		} catch (IOException e) {
			logError("write to response", e);
		}
	}

}
