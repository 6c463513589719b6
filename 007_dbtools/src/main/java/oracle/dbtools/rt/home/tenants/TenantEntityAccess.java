package oracle.dbtools.rt.home.tenants;

/**
 * Simplified policy for controlling access to tenant entities.
 * 
 * 
 */
public enum TenantEntityAccess {

    /**
     * Read/Write is allowed to the creator of the entity, but not others.
     * Internal entities are not visible.
     */
    CREATOR,

    /**
     * Read/Write is allowed only for the owning tenant. Read is allowed for
     * internal entities, but not written.
     */
    READ_INTERNAL,

    /**
     * Read/Write is allowed for only the owning tenant, meaning no internal
     * access.
     */
    TENANT;

}
