/*
 * Subclasses TenantIdentifier only so its tenant and entity numbers can be read through the
 * inherited accessors. Both static readers return null for a null identifier instead of wrapping
 * it.
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

final class JDBCIdentifier extends TenantIdentifier {
    
    private JDBCIdentifier(TenantIdentifier id) {
        super(id);
    }

    protected static TenantIdentifier id(Number tenantId, Number entityId) {
        return TenantIdentifier.id(tenantId, entityId);
    }

    static Number entityId(TenantIdentifier id) {
        if(id==null) {
            return null;
        }
        return new JDBCIdentifier(id).entityId();
    }
    
    static Number tenantId(TenantIdentifier id) {
        if(id==null) {
            return null;
        }
        return new JDBCIdentifier(id).tenantId();
    }
}
