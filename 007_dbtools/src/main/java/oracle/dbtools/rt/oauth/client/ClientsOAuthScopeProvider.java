/*
 * Places the client-management URIs under one synthetic scope and decides access to it by role.
 * scopeForPath returns the shared OAUTH_CLIENT_SCOPE for client item paths and for the client
 * scopes list. authorize grants READ_WRITE to a principal in either required role and NONE
 * otherwise, and answers PRINCIPAL_UNKNOWN for every other scope.
 */
package oracle.dbtools.rt.oauth.client;

import java.util.Set;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.BaseScopeAuthorizationPolicy;
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.oauth.OAuthScopeProvider;

@Service
public class ClientsOAuthScopeProvider extends BaseScopeAuthorizationPolicy implements OAuthScopeProvider,
    ScopeAuthorizationPolicy
  {
    @Override
    public TenantIdentifier scopeForPath(CompoundPrincipal principal, String path)
      {
        if (OAuthProfile.CLIENT_URI_TEMPLATES.matches( path ) || ClientScopesRequestHandler.URI_TEMPLATE.matches( path ))
          return OAUTH_CLIENT_SCOPE;
        else
          return null;
      }

    @Override
    protected AuthorizationPolicy.Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId)
      {
        // The comparison is by identity, which works because scopeForPath hands out this same
        // static instance. An equal but distinct TenantIdentifier would fall through to
        // PRINCIPAL_UNKNOWN.
        if (OAUTH_CLIENT_SCOPE == scopeId)
          {
            // Membership in any one of the roles is enough. The loop stops at the first role that
            // matches.
            for (String requiredRole : REQUIRED_ROLES)
              if (roleMapper.isPrincipalInRole( principal, requiredRole ))
                return AuthorizationPolicy.Access.READ_WRITE;
            return AuthorizationPolicy.Access.NONE;
          }
        else
          return AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
      }

    /**
     * A single shared instance, so the identity check in authorize recognises it.
     */
    private static final TenantIdentifier OAUTH_CLIENT_SCOPE = new TenantIdentifier( -1, -1 );

    @Reference
    private RoleMappers roleMapper;

    /**
     * Both role names grant the same access, so a principal holding either one passes.
     */
    private static final Set<String> REQUIRED_ROLES = Arrays.asSet( "OAuth2 Client Developer", "OAuth Client Developer" );
  }
