/*
 * Answers POST requests on oauth2/token by passing them to the injected OAuthProvider's
 * tokenRequest. Its metadata registers only POST and requires a secure connection in the OAuth
 * client realm.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.SecurityConstraint;

@Service( provides = ResourceDispatcher.class )
public class TokenHandler extends RequestHandler
{  
  /**
   * Injected by the service framework; post relies on this being set before any request arrives.
   */
  @Reference
  private OAuthProvider oauth;

  @Override
  protected Entity post( RequestEntity request )
    throws IOException
  {
    return this.oauth.tokenRequest( request );
  }

  public TokenHandler()
  {
    super( META_DATA );
  }

  public static final SecurityConfig CLIENT_AUTH = new SecurityConfig( SecurityConstraint.SECURE, AuthenticationRealm.OAUTH_CLIENT, null );
  public static final String PATH = "oauth2/token";
  /**
   * Built once from PATH, POST and CLIENT_AUTH, then handed to the superclass by the constructor.
   */
  public static final RequestHandlerMetaData META_DATA = metadata( TokenHandler.PATH, HttpMethod.POST ).securityConfig( CLIENT_AUTH ).build();
}
