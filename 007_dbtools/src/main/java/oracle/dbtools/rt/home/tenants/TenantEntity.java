/*
 * Contract for entities keyed by a tenant-aware identifier that expose metadata and, through
 * HasParent, a parent.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.rt.home.EntityMetaData;
import oracle.dbtools.rt.home.HasParent;

/**
 * The base contract for multi-tenant entities.
 * 
 * 
 */
public interface TenantEntity extends HasParent {

    TenantIdentifier id();

    void id(TenantIdentifier id);

    EntityMetaData metadata();

}
