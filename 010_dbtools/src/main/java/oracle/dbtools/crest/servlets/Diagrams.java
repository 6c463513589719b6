/*
 * Serves the diagram collection at /_sdw/modeler/diagrams: GET lists the stored diagrams and POST
 * adds one from the request. Both use the injected connection and DiagramUtil, and any Throwable
 * is logged instead of reaching the container.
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

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

@Provides
@Dispatches({
		@PathTemplate(name = "diagrams", value = "/_sdw/modeler/diagrams"),
		@PathTemplate(name = "diagrams_", value = "/_sdw/modeler/diagrams/")
		})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class Diagrams extends HttpServlet {

	private final Connection conn;
	private final Logger log;

	@Inject
	public Diagrams(Connection conn, Logger log) {
		this.conn = conn;
		this.log = log;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		try {
					
			String url = request.getRequestURL().toString();
			
			// for REST APIs that return items we do not expect trailing slash
			if(url.endsWith("/")) {
				// The trimmed URL is passed to returnListOfDiagrams, so item links built from it
				// have no doubled slash.
				url = url.substring(0, url.length()-1);
			}
			
			// JSON is the default type and is replaced with plain text only when there is no
			// connection.
			response.setContentType(DMWUtil.CT_JSON_UTF8);
			if (conn != null) {
				DiagramUtil.returnListOfDiagrams(conn, request, response, url, log);
			} else {
				response.setContentType(DMWUtil.CT_TEXT);
				append(response,"DMWeb - no connection at: ");
				append(response,request.getContextPath() + "---" + request.getRequestURL());
			}
		}catch(Throwable e) {
			logError("doGet() - top", e);			
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		
		try {
			response.setContentType(DMWUtil.CT_JSON_UTF8);
			
			if (conn != null) {
				// Without a connection the POST ends with only the JSON content type set and an
				// empty body.
				DiagramUtil.addDiagram(conn, request, response, log);
			}
		}catch(Throwable e) {
			logError("doPost() - top", e);			
		}
	}

	// Logging is skipped when no logger was injected.
	private void logError(String message, Throwable eception) {
		if (log != null) {
			log.log(Level.SEVERE, "DMWPlugin: " + message, eception);
		}
	}

	// Write failures are logged rather than thrown.
	private void append(HttpServletResponse response, String text) {
		try {
			response.getWriter().append(text);
		} catch (IOException e) {
			logError("write to response", e);
		}
	}

}
