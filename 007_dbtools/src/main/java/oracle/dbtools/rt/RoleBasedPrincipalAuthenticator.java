/*
 * Authenticates requests in the resource templates realm by accepting a container user principal
 * that is a RoleBasedPrincipal. verify fetches the servlet request through the callback handler.
 * With no requested scope it accepts the principal directly. Otherwise it fetches the compound
 * principal, identifies it as the user plus one principal per role, and accepts only when that
 * identity is authorized for the scope. Every other path yields an unknown result.
 */
package oracle.dbtools.rt;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.oauth.ScopeAuthorizationPolicies;

@Service(priority = Integer.MAX_VALUE)
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
public class RoleBasedPrincipalAuthenticator extends SessionAuthenticatorBase implements RealmAuthenticator {

  /**
   * By default the authenticator expects AuthenticationScope.ALL.
   */
  public RoleBasedPrincipalAuthenticator() {
    this(AuthenticationScope.ALL);
  }
  protected RoleBasedPrincipalAuthenticator(AuthenticationScope expectedAuthenticationScope) {
    super(expectedAuthenticationScope);
  }

  @Override
  public AuthenticationResult verify(final CallbackHandler callbackHandler) {

    final HttpServletRequestCallback req = new HttpServletRequestCallback();
    callback(callbackHandler, new Callback[]{req});
    HttpServletRequest request = req.getRequest();

    // A principal that is null or not a RoleBasedPrincipal fails the instanceof check and ends
    // with an unknown result.
    Principal principal = request.getUserPrincipal();

    if (principal instanceof RoleBasedPrincipal) {

      RoleBasedPrincipal roleBasedPrincipal = (RoleBasedPrincipal) principal;
      TenantIdentifier scopeId = ScopeAuthorizationPolicies.scope(callbackHandler);
      // With no requested scope, the principal is accepted without consulting the compound
      // principal.
      if (null == scopeId) {
        return AuthenticationResult.valid(roleBasedPrincipal);
      } else {
        final CompoundPrincipalCallback cb = new CompoundPrincipalCallback();
        callback(callbackHandler, new Callback[]{cb});
        CompoundPrincipal compound = cb.getPrincipal();
        CompoundPrincipal authenticated = identifiedAs(compound, (RoleBasedPrincipal) principal);
        // A failed scope authorization falls through to an unknown result, not an invalid one.
        final boolean authorized = ScopeAuthorizationPolicies.authorizeScope(authenticated, scopeId);
        if (authorized) {
          return AuthenticationResult.valid(roleBasedPrincipal);
        }
      }
    }
    return AuthenticationResult.unknown();
  }

  /**
   * When the principal exposes at least one role, the identity becomes its party principal
   * followed by one role principal per role name, in role order. For example, roles A and B give
   * [identity, role A, role B]. Otherwise the compound principal is identified as the principal
   * alone.
   */
  private CompoundPrincipal identifiedAs(CompoundPrincipal compoundPrincipal, RoleBasedPrincipal roleBasedPrincipal) {
    // a principal whose roles are only resolved on asking (the container's user) stays as it is
    if (roleBasedPrincipal instanceof HasRolesPrincipal && ((HasRolesPrincipal) roleBasedPrincipal).roles().iterator().hasNext()) {
      final PartyPrincipals parties = PartyPrincipals.instance();
      final PartyPrincipal identity = parties.builder(roleBasedPrincipal).build();
      final HasRolesPrincipal roles = (HasRolesPrincipal)roleBasedPrincipal;

      final List<Principal> principals = new ArrayList<>();
      principals.add(identity);
      for (String roleName : roles.roles()) {
        final PartyPrincipal role = parties.role(roleName);
        principals.add(role);
      }
      return compoundPrincipal.identifiedAs(principals);
    }
    return compoundPrincipal.identifiedAs(Iterables.iterable(roleBasedPrincipal));
  }
}
