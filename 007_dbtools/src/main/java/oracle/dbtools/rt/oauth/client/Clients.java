/*
 * Registers the OAuth client store both as Clients and as the EntityStorage for the Client entity
 * type. Every operation is forwarded to the injected ClientsProvider, except insert, which first
 * generates credentials. Callers such as the request handlers obtain a Transaction from
 * newTransaction and pass it into the other methods.
 */
package oracle.dbtools.rt.oauth.client;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.ApprovalRequest;

// @formatter:off
@Service( 
provides = { Clients.class, EntityStorage.class }, 
properties = @Property( 
  name = "oracle.dbtools.rt.home.EntityStorage", 
  value = "oracle.dbtools.rt.oauth.client.Client" ) )
// @formatter:on
public class Clients implements ClientsProvider
  {
    @Override
    public Client byClientId(Transaction txn, CompoundPrincipal principal, String clientId)
      {
        return provider.byClientId( txn, principal, clientId );
      }

    @Override
    public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId)
      {
        provider.delete( txn, principal, entityId );
      }

    @Override
    public Iterable<Client> entities(Transaction txn, CompoundPrincipal principal)
      {
        return provider.entities( txn, principal );
      }

    @Override
    public Client entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId)
      {
        return provider.entity( txn, principal, entityId );
      }

    @Override
    public Client insert(Transaction txn, CompoundPrincipal principal, Client instance)
      {
        // A new random client id is assigned on every insert, overwriting any value the instance
        // already held.
        instance.clientId( Identifiers.randomIdentifier() );
        // Only the CODE response type receives a generated secret. For any other type the secret
        // is left as the instance holds it.
        if (ApprovalRequest.ResponseType.CODE == instance.responseType())
          instance.clientSecret( Identifiers.randomIdentifier() );
        // The credentials are set before the provider stores the instance, so they are saved with
        // it.
        return provider.insert( txn, principal, instance );
      }

    @Override
    public Transaction newTransaction(CompoundPrincipal principal)
      {
        return provider.newTransaction( principal );
      }

    @Override
    public Client update(Transaction txn, CompoundPrincipal principal, Client instance)
      {
        return provider.update( txn, principal, instance );
      }

    @Override
    public boolean verify(Transaction txn, CompoundPrincipal principal, String clientId, char[] clientCredentials)
      {
        return provider.verify( txn, principal, clientId, clientCredentials );
      }

    @Reference
    private ClientsProvider provider;
  }
