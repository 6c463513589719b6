/*
 * Decides whether a principal may use one named privilege. Access is READ_WRITE as soon as any one
 * of the privilege's roles maps to the principal through the role mappers, and NONE otherwise.
 */
package oracle.dbtools.rt.resource.templates.cache;

import java.util.logging.Level;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.RoleMappers;

class CachedPrivilege {

    CachedPrivilege(RoleMappers roleMappings, String name,
            Iterable<String> roles) {
        this.roleMappings = roleMappings;
        this.name = name;
        this.roles = roles;
    }

    /**
     * Checks the roles in iteration order and stops at the first role the principal holds. An
     * empty role collection never sets the flag, so a privilege with no roles yields NONE.
     */
    public AuthorizationPolicy.Access authorize(CompoundPrincipal principal) {
        boolean hasRequiredRole = false;
        for(String requiredRole: roles) {
            if(!roleMappings.isPrincipalInRole(principal,
                    requiredRole)) {
                // The level check skips building the message string when FINE logging is off.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("The user: " + principal
                            + " does not have the required role: "
                            + requiredRole + " to access: " + name);
                }
            } else {
                hasRequiredRole = true;
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("The user: " + principal
                            + " does have the required role: "
                            + requiredRole + " to access: " + name);
                }
                break;
            }
        }
        AuthorizationPolicy.Access access = AuthorizationPolicy.Access.NONE;
        if (hasRequiredRole) {
            access = AuthorizationPolicy.Access.READ_WRITE;
        } else {
            access = AuthorizationPolicy.Access.NONE;
        }
        return access;
    }

    @Override
    public String toString() {
        return "CachedPrivilege [name=" + name + ", roles="
                + roles + "]";
    }

    private final String name;
    /**
     * The role mappers are shared with the loader that built this privilege and are consulted on
     * every authorize call.
     */
    private final transient RoleMappers roleMappings;
    private final Iterable<String> roles;
    private static final Log LOG = Log.get(CachedPrivilege.class);

}
