/*
 * Serves a single diagram at /_sdw/modeler/diagrams/:id, with or without a trailing slash. GET
 * returns its details, PUT updates it after an optional If-Unmodified-Since check against the
 * stored update time, and DELETE removes it. Every operation uses the matched id and the injected
 * connection and hands the work to DiagramUtil. Any Throwable is logged instead of propagated, so
 * the client gets whatever was written before the failure.
 */
package oracle.dbtools.crest.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
@Dispatches({
		@PathTemplate(name = "diagram_by_id", value = "/_sdw/modeler/diagrams/:id"),
		@PathTemplate(name = "diagram_by_id_", value = "/_sdw/modeler/diagrams/:id/")
		})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class DiagramById extends HttpServlet {

	private final Connection conn;
	private final Logger log;
	private final PathTemplates pathTemplates;

	@Inject
	public DiagramById(Connection conn, Logger log, PathTemplates pathTemplates) {
		this.conn = conn;
		this.log = log;
		this.pathTemplates = pathTemplates;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
				
		try {
			PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
			// Without a matching template the response is left untouched.
			if (matched == null || matched.name() == null) {
				return;
			}
			
			    if (conn != null) {
					String id = matched.parameters().get("id");
			        // An empty or missing id produces no output at all.
			        if(id != null && !id.isEmpty()) {
			        	response.setContentType(DMWUtil.CT_JSON_UTF8);
			        	DiagramUtil.returnDiagramDetails(conn, request, response, id, log);
			        }
			    }else {
			 		response.setContentType(DMWUtil.CT_TEXT);
			 		append(response,"DMWeb - no connection at: ");
			 		append(response,request.getContextPath() + "---" + request.getRequestURL());
			    }
		}catch(Throwable e) {
			logError("doGet() - top", e);			
		}
	}
	 
	protected void doPut(HttpServletRequest request, HttpServletResponse response) {
	
		try {
			PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
			if (matched == null || matched.name() == null) {
				return;
			}
	
		    if (conn != null) {
				String id = matched.parameters().get("id");
		        if(id != null && !id.isEmpty()) {
					// The header is parsed as an ISO-8601 instant. A missing header or any other
					// format leaves ldt null, which skips the conflict check and lets the update
					// proceed.
					String dt = request.getHeader("If-Unmodified-Since");
					
					long lh = 0;
					Instant ldt = null;
					try {
						ldt = Instant.parse(dt);
					}catch(Exception e) {
					}
					
					if(ldt != null) {
						long dbt = DiagramUtil.getUpdateTimeFromDB(conn, id, log);
						// The stored time is in milliseconds and is cut to seconds to match the
						// header. For example, 1,700,000,123,456 ms becomes 1,700,000,123 s, and
						// the request gets 409 only if that is strictly later than the header's
						// epoch seconds.
						dbt = dbt / 1000;
						if(ldt != null && dbt > ldt.getEpochSecond()) {
							String fd = DiagramUtil.formatter.format(ldt);
							
							response.setContentType(DMWUtil.CT_TEXT);
							response.setStatus(HttpServletResponse.SC_CONFLICT);
							append(response, "Diagram with ID = "+id+" is updated at " + fd);
							return;
						}
					}
					
					// TODO: better handle possible exception here
					DiagramUtil.updateDiagram(conn, request, response, id, log);

					// get updated time from DB
					long dbt = DiagramUtil.getUpdateTimeFromDB(conn, id, log);
					// get Last-Modified in DB format
					dbt = (dbt / 1000) * 1000;
					// get Last-Modified in time string
					String fd = DiagramUtil.getDateTimeUTC(dbt);
					// The update time is truncated to whole seconds, for example ...123,456 ms to
					// ...123,000 ms, so a client that sends this value back passes the seconds
					// comparison above.
					response.setHeader("Last-Modified", fd);
		        }
		    }
		}catch(Throwable e) {
			logError("doPost() - top", e);			
		}
	}

	protected void doDelete(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
		
		try {
			PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
			if (matched == null || matched.name() == null) {
				return;
			}
			
			    if (conn != null) {
					String id = matched.parameters().get("id");
			        if(id != null && !id.isEmpty()) {
			        	// No content type is set here; DiagramUtil writes the whole response.
			        	DiagramUtil.deleteDiagram(conn, request, resp, id, log);
			        }
			    }
		}catch(Throwable e) {
			logError("doDelete() - top", e);			
		}
	}
	
	
	
	// Logging is skipped when no logger was injected.
	private void logError(String message, Throwable exception) {
		if (log != null) {
			log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
		}
	}

	// A failure to get the writer is logged, not thrown, so callers can write several pieces in a
	// row.
	private void append(HttpServletResponse response, String text) {
		try {
			response.getWriter().append(text);
		} catch (IOException e) {
			logError("write to response", e);
		}
	}
	
}
