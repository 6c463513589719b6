/*
 * Serves POST requests on /oauth2/token, which the dispatch annotation guards with the
 * client-application privilege, and decides which token implementation answers them. The
 * authenticated remote user is taken as the client ID. Built-in clients go to the
 * OAuthTokenEndpoint, and other clients go to the optional legacy resource-templates servlet when
 * one is injected.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.oauth.OAuthTokenEndpoint;
import oracle.dbtools.oauth.clients.builtin.OAuthBuiltInClient;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.rt.ResourceTemplatesServlet;

@Provides
@Dispatches(
  @PathTemplate(
    value = "/oauth2/token",
    requiresPrivilege = "oracle.dbtools.oauth.client.application"
  )
)
public class ResourceTemplatesOAuthTokenServlet extends HttpServlet
{
  @Inject
  ResourceTemplatesOAuthTokenServlet( OAuthTokenEndpoint crypto, @Optional ResourceTemplatesServlet legacy )
  {
    this.crypto = crypto;
    this.legacy = legacy;
    return;
  }

  // Built-in client applications, and all clients when there is no legacy implementation, are
  // handled by the crypto token servlet; other clients are dispatched to the legacy implementation.

  @Override
  protected void doPost( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
  {
    String clientId = request.getRemoteUser();
    // A non-null result marks a built-in client, which is always sent to the crypto endpoint.
    OAuthBuiltInClient maybeBuiltInClient = OAuthBuiltInClient.byClientId( clientId );
    if ( null == this.legacy || null != maybeBuiltInClient )
    {
      this.crypto.doPost( request, response );
    }
    else
    {
      if ( null == this.legacy )
      {
        throw new ForbiddenException( new Reason[0] ); // There is no legacy OAuth.
      }
      // This servlet's own config is handed to the legacy servlet so that it dispatches with it.
      this.legacy.dispatch( getServletConfig(), request, response );
    }
  }
  
  private final OAuthTokenEndpoint crypto;
  private final ResourceTemplatesServlet legacy; // may be null
  private static final long serialVersionUID = -507634733224197158L;
}
