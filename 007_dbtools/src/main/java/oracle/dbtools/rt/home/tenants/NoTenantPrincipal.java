package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * A tenant principal to support "no" tenant.
 * 
 * 
 */
public final class NoTenantPrincipal extends TenantPrincipal {

    /**
     * Private, so the singleton below is the only instance that hasTenant treats as "no tenant".
     */
    private NoTenantPrincipal() {
        super(NO_TENANT_NAME, NO_TENANT_ID);
    }

    @Override
    public String string(final TenantIdentifier id) {
        Number entityId = id.entityId();
        return NumericIdentifiers.string(entityId);
    }

    @Override
    public TenantIdentifier valueOf(final String text) {
        Number entityId = NumericIdentifiers.valueOf(text);
        // Parsed ids carry this principal's own id as their tenant part.
        return TenantIdentifier.id(id(), entityId);
    }

    private static final long serialVersionUID = -6404185622765562810L;

    private static final Number NO_TENANT_ID = NumericIdentifiers
            .identifier(Integer.valueOf(-1));

    private static final String NO_TENANT_NAME = "__no_tenant__";

    /**
     * Predicate to determine if the tenant is something other than
     * "no tenant".
     * 
     * @param tenant
     * @return 'true' if the tenant is not a NoTenantPrincipal, 'false'
     *         otherwise.
     */
    public static boolean hasTenant(final TenantPrincipal tenant) {
        // Identity comparison: only the singleton counts, so any other principal reports a tenant.
        return THE_NO_TENANT != tenant;
    }

    public static TenantPrincipal instance() {
        return THE_NO_TENANT;
    }

    /**
     * Declared after NO_TENANT_ID because static fields initialize in order, and the constructor
     * reads that field.
     */
    private static final TenantPrincipal THE_NO_TENANT = new NoTenantPrincipal();

}
