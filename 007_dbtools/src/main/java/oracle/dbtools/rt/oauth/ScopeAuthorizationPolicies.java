package oracle.dbtools.rt.oauth;

import java.io.IOException;
import java.util.Iterator;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.PrivilegeIdCallback;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public abstract class ScopeAuthorizationPolicies
{
  /**
   * Check whether the user is authorized to access the provided scope or not.
   * 
   * @param principal
   *          The identified principal making a request to a ORDS resource.
   * @param scopeId
   *          The tenant resource ID of a module scope.
   * @return Whether the user is authorized to access the provided scope or not.
   */
  public static boolean authorizeScope( CompoundPrincipal principal, TenantIdentifier scopeId )
  {
    // The first policy whose answer is not PRINCIPAL_UNKNOWN decides, and later policies are not
    // consulted.
    Iterable<ScopeAuthorizationPolicy> policies = ServiceLocator.acquireAll( ScopeAuthorizationPolicy.class );
    AuthorizationPolicy.Access access = AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
    for ( ScopeAuthorizationPolicy policy : policies )
    {
      AuthorizationPolicy.Access result = policy.authorize( principal, scopeId );
      if ( AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN != result )
      {
        access = result;
        break;
      }
    }
    // Only NONE and PRINCIPAL_UNKNOWN deny. With no policies at all, the result stays
    // PRINCIPAL_UNKNOWN, so access is denied.
    if ( AuthorizationPolicy.Access.NONE != access && AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN != access )
    {
      return true;
    }
    return false;
  }

  /**
   * Get the current scope ID. It is the privilege ID of the request, or else the first scope
   * found by a scope provider for the request path and principal.
   * 
   * @param callbackHandler
   *          Provides a means of getting callback information from invoking classes.
   * @return The current scope ID.
   */
  public static TenantIdentifier scope( CallbackHandler callbackHandler )
  {
    // The request path is read from this header.
    HeaderCallback pathCallback = new HeaderCallback( "X-APEX-PATH" );
    CompoundPrincipalCallback principalCallback = new CompoundPrincipalCallback();
    PrivilegeIdCallback privilegeCallback = new PrivilegeIdCallback();
    callback( callbackHandler, pathCallback, principalCallback, privilegeCallback );
    String path = pathCallback.getValue();
    CompoundPrincipal principal = principalCallback.getPrincipal();
    TenantIdentifier scopeId = privilegeCallback.getPrivilegeId();
    // A privilege ID takes precedence, and scope providers are consulted only when it is absent.
    if ( null == scopeId )
    {
      OAuthScopeProvider scopeProvider;
      // The update clause queries the provider just fetched, and the next pass breaks on a
      // non-null result. So the first non-null scope wins, later providers are not called, and
      // null is returned if none matches.
      for ( Iterator<OAuthScopeProvider> iter = ServiceLocator.acquireAll( OAuthScopeProvider.class ).iterator(); iter.hasNext();
            scopeId = scopeProvider.scopeForPath( principal, path ) )
      {
        scopeProvider = iter.next();
        if (null != scopeId)
        {
          break;
        }
      }
    }
    return scopeId;
  }

  /**
   * IOException and UnsupportedCallbackException are rethrown unchecked.
   */
  private static void callback( CallbackHandler callbackHandler, Callback... callbacks )
  {
    try
    {
      callbackHandler.handle( callbacks );
    }
    catch (IOException e)
    {
      throw wrap( e );
    }
    catch (UnsupportedCallbackException e)
    {
      throw wrap( e );
    }
    return;
  }

  private static RuntimeException wrap( Exception e )
  {
    return new RuntimeException( e );
  }

  private ScopeAuthorizationPolicies()
  {
    return;
  }
}
