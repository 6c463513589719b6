/*
 * Holds a tenant entity's own and parent identifiers. The id setter stores a copy made by
 * TenantIdentifier.id, which throws on null; the parent is stored as given and may stay null.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.rt.home.BaseEntity;
import oracle.dbtools.rt.home.EntityMetaData;

/**
 * Base implementation of TenantEntity.
 * 
 */
public class TenantEntityBase extends BaseEntity {

    /**
     * Create instance of tenant entity.
     */
    protected TenantEntityBase() {
    }

    @Override
    public TenantIdentifier id() {
        return id;
    }

    @Override
    public void id(final TenantIdentifier id) {
        this.id = TenantIdentifier.id(id);
    }

    @Override
    public EntityMetaData metadata() {
        return super.metadata();
    }

    @Override
    public TenantIdentifier parentId() {
        return parentId;
    }

    @Override
    public void parentId(final TenantIdentifier parentId) {
        this.parentId = parentId;
    }

    private TenantIdentifier id;
    private TenantIdentifier parentId = null;
}
