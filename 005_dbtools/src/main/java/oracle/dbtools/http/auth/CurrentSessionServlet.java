/*
 * Handles GET requests by writing a JSON object with the remote user name and the CSRF token
 * attached to the request; the privilege annotation limits it to authenticated callers.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Provides
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
public class CurrentSessionServlet extends HttpServlet
{
  @Inject
  public CurrentSessionServlet(JSONStreams json)
  {
    this.json = json;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException,IOException
  {
    // The token is read from the request attribute set through CrossSiteRequestForgery, so it is
    // null if nothing attached one.
    String csrfToken = CrossSiteRequestForgery.sessionCSRFToken(request);

    response.setContentType(ContentTypes.JSON.mediaType());
    JSONWriter w = json.jsonWriter(response.getWriter());
    w.startObject();
    w.property("user_id", request.getRemoteUser());
    w.property("csrf_token", csrfToken);
    w.endObject();
    // Flushing pushes the buffered JSON to the response writer before the method returns.
    w.flush();
  }

  private JSONStreams json;
  private static final long serialVersionUID = 2120344330651867358L;
}
