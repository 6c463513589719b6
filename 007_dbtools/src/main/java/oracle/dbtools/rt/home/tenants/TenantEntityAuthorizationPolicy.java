/*
 * Decides access to a tenant entity from the caller's principal, the entity's owning tenant, its
 * internal flag and its creator, under one TenantEntityAccess mode fixed at construction.
 * authorize rejects a missing principal or principal name. It then gives READ_WRITE to the owning
 * tenant (only to the creator in CREATOR mode), READ on internal entities in READ_INTERNAL mode,
 * and NONE otherwise.
 */
package oracle.dbtools.rt.home.tenants;

import java.security.Principal;

import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * Strategy for authorizing access to tenant entities.
 * 
 * @param <T>
 */
public class TenantEntityAuthorizationPolicy<T extends TenantEntity>
        implements
            AuthorizationPolicy<T> {

    /**
     * @param access permissions allowed.
     */
    public TenantEntityAuthorizationPolicy(final TenantEntityAccess access) {
        this.entityAccess = access;
    }

    @Override
    public Access authorize(final Principal principal,
                            final TenantEntity target) {
        if (principal == null) {
            return Access.NONE;
        }
        String user = principal.getName();
        if (user == null) {
            return Access.NONE;
        }

        boolean sameTenant = sameTenant(principal, target);
        boolean isInternal = target.id().isInternal();
        String creator = target.metadata().createdBy();

        // The tenant match is tested before the internal flag, so an internal entity seen by its
        // own tenant gets READ_WRITE even under READ_INTERNAL.
        if (sameTenant) {
            if (TenantEntityAccess.CREATOR == entityAccess) {
                if (isCreator(creator, user)) {
                    return Access.READ_WRITE;
                }
                return Access.NONE;
            }
            return Access.READ_WRITE;
        } else if (isInternal) {
            if (TenantEntityAccess.READ_INTERNAL == entityAccess) {
                return Access.READ;
            }
            return Access.NONE;
        } else {
            return Access.NONE;
        }
    }

    private boolean sameTenant(Principal principal, TenantEntity target) {
        return TenantPrincipal.id(TenantPrincipal.tenant(principal)).equals(
                target.id().tenantId());
    }

    protected boolean isCreator(String creator, String user) {
        if (creator == null) {
            return false;
        }

        // Case is ignored, so user "admin" matches creator "ADMIN"; a null creator never matches.
        return user.toUpperCase().equals(creator.toUpperCase());
    }

    private final TenantEntityAccess entityAccess;

}
