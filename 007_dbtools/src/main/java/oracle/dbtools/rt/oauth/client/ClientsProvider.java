/*
 * Storage contract for Client entities, adding a credential check and a lookup by the public
 * client id.
 */
package oracle.dbtools.rt.oauth.client;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;

public interface ClientsProvider extends EntityStorage<Client>
  {
    boolean verify(Transaction txn, CompoundPrincipal principal, String clientId, char[] clientCredentials);

    Client byClientId(Transaction txn, CompoundPrincipal principal, String clientId);
  }
