/*
 * Turns the container's view of the caller into a role based principal, with role checks answered
 * by the request itself through the roles resolver.
 */
package oracle.dbtools.http.servlet;

import java.security.Principal;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.RoleBasedPrincipalsProvider;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.roles.IdentityRoleMappings;
import oracle.dbtools.auth.roles.RoleMappings;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.auth.IdentityDomains;

/**
 * Resolves the {@link RoleBasedPrincipal} of an {@link HttpServletRequest}.
 */
public class HttpServletRequestPrincipal {

    public static RoleBasedPrincipal principal(HttpServletRequest request) {
        Objects.requireNonNull(request);

        // Order matters: with no container principal the remote user name is used, a missing name
        // means an unauthenticated request and yields null, an existing role based principal is
        // returned unchanged, and any other principal is wrapped.
        Principal principal = request.getUserPrincipal();
        if (principal == null) {
            String userName = request.getRemoteUser();
            if (userName == null) {
                return null;
            }

            RoleBasedPrincipal result = principals(request).builder(userName).resolver(new HttpServletRequestRolesResolver(request)).build();
            return result;
        }

        if (principal instanceof RoleBasedPrincipal) {
            return (RoleBasedPrincipal) principal;
        }

        RoleBasedPrincipal result = principals(request).builder(principal).resolver(new HttpServletRequestRolesResolver(request)).build();
        return result;
    }

    /**
     * Picks the principals factory: the shared default with identity mappings and no identity
     * domain, unless the request carries a services registry whose role mappings differ by
     * reference from the default, or the request has an identity domain, in which case a new
     * provider is built for this call.
     */
    static RoleBasedPrincipals principals(HttpServletRequest request) {
        RoleMappings mappings = MAPPINGS;
        RoleBasedPrincipals principals = PRINCIPALS;

        Services services = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
        if (services != null) {
            mappings = services.acquire(RoleMappings.class);
        }

        IdentityDomain domain = IdentityDomains.instance().identityDomain(request);
        if (domain.hasIdentityDomain() || mappings != MAPPINGS) {
            principals = new RoleBasedPrincipalsProvider(mappings, domain);
        }

        return principals;
    }

    private static final IdentityRoleMappings MAPPINGS = new IdentityRoleMappings();

    private static final RoleBasedPrincipals PRINCIPALS = new RoleBasedPrincipalsProvider(MAPPINGS, IdentityDomain.none());
}
