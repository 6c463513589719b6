/*
 * Resolves a tenant principal from a tenant id on behalf of the given caller principal.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public interface TenantsProvider {

	public TenantPrincipal tenant(CompoundPrincipal principal, String tenantId);
}
