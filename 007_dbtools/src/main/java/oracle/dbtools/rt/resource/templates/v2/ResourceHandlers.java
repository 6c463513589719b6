/*
 * Registers as the ResourceHandlers service and as EntityStorage for ResourceHandler entities, and
 * forwards every storage call unchanged to an injected ResourceHandlersProvider. The casts on
 * entity, insert and update only narrow the provider's results to ResourceHandler. Behavior on
 * missing entities or failing calls is therefore whatever the provider does.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

@Service(provides={ResourceHandlers.class, EntityStorage.class}, properties={@Property(name="oracle.dbtools.rt.home.EntityStorage", value="oracle.dbtools.rt.resource.templates.v2.ResourceHandler")})
public class ResourceHandlers
  implements ResourceHandlersProvider
{

    @Reference
    private ResourceHandlersProvider provider;

   public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId)
    {
      this.provider.delete(txn, principal, entityId);
    }

    public Iterable<ResourceHandler> entities(Transaction txn, CompoundPrincipal principal)
    {
      return this.provider.entities(txn, principal);
    }

    public ResourceHandler entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId)
    {
      return (ResourceHandler)this.provider.entity(txn, principal, entityId);
    }

    public ResourceHandler insert(Transaction txn, CompoundPrincipal principal, ResourceHandler instance)
    {
      return (ResourceHandler)this.provider.insert(txn, principal, instance);
    }

    public Transaction newTransaction(CompoundPrincipal principal)
    {
      return this.provider.newTransaction(principal);
    }

    public ResourceHandler update(Transaction txn, CompoundPrincipal principal, ResourceHandler instance) {
      return (ResourceHandler)this.provider.update(txn, principal, instance);
    }
}
