/*
 * Service giving tree storage for tenant entities; its entity lookup hands the transaction,
 * principal, identifier and requested type unchanged to the inherited implementation.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityTreeStorageBase;

@Service
public class TenantEntityTreeStorage
        extends
            EntityTreeStorageBase<TenantEntity> {

    @Override
    public TenantEntity entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId, Class<? extends TenantEntity> type) {
        return super.entity(txn, principal, entityId, type);
    }

}
