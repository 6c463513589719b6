package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * Utility functions for tenant identifiers.
 * 
 */
public abstract class TenantIdentifiers {

    /**
     * Private constructor on an abstract class: no instances and no subclasses.
     */
    private TenantIdentifiers() {
    }

    /**
     * Predicate to determine if the entity definition is dedicated to internal
     * usage.
     * 
     * @param id
     * @return TRUE for identifiers of internal entities; otherwise FALSE.
     */
    public static boolean isInternal(final TenantIdentifier id) {
        // Null-safe: a null id counts as not internal.
        MaybeInternalIdentifier contract = id;
        return contract != null && contract.isInternal();
    }

    /**
     * Entities filtered to exclude entities with internal ids.
     * 
     * @param items
     * @return
     */
    public static <T extends TenantEntity> Iterable<T> removeInternal(final Iterable<T> items) {
        // An entity whose id is null is kept, because isInternal treats null as not internal.
        return Iterables.select(items, Selectors.not(new InternalEntity<T>()));
    }

    /**
     * Determine if two entities are related by checking that they share parents.
     * 
     * @param existing The entity to compare with.
     * @param instance The entity to compare against the first.
     * @return TRUE if both entities have the same parent; false otherwise.
     */
    public static boolean sameParent(final TenantEntity existing, final TenantEntity instance) {
        if (existing != null && instance != null) {
            TenantIdentifier parentId = existing.parentId();
            // Two root entities (both parents null) count as siblings, and a null entity always
            // gives false.
            if (parentId == null) {
                if (instance.parentId() == null) {
                    return true;
                }
                return false;
            }
            return parentId.equals(instance.parentId());
        }
        return false;
    }

    public static String string(CompoundPrincipal principal, TenantIdentifier id) {
        if (id == null) {
            return null;
        }
        // The tenant decides the text, e.g. NoTenantPrincipal prints only the entity id.
        TenantPrincipal tenant = TenantPrincipal.tenant(principal);
        return tenant.string(id);
    }

    private static final class InternalEntity<T extends TenantEntity> implements
            Selector<T> {

        @Override
        public Boolean apply(T x) {
            return isInternal(x.id());
        }
    }
}
