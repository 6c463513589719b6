/*
 * Handles the OAuth client collection at the client URI templates. Listing reads the clients
 * visible to the request principal from the injected Clients service. Each client is turned into a
 * feed item with a tenant-qualified id and a row holding its name and client id. New entries are
 * parsed and validated by ClientReader. The transaction the base class uses comes from the same
 * Clients service, so reads and writes share one store.
 */
package oracle.dbtools.rt.oauth.client;

import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service( provides = ResourceDispatcher.class )
public class ClientsRequestHandler extends TenantEntityCollectionRequestHandler
  {
    public ClientsRequestHandler()
      {
        super( OAuthProfile.CLIENT_URI_TEMPLATES, OAuthProfile.OAUTH_CLIENT_JSON );
      }

    @Override
    protected Iterator<FeedItem> items(Transaction txn, RequestEntity request)
      {
        // Only the clients returned for this principal are listed.
        Iterable<Client> clientsForUser = clients.entities( txn, request.principal() );
        // Each item reads its values from the captured client when id() or item() is called, not
        // when the item is created.
        Iterable<FeedItem> items = Iterables.transform( clientsForUser, new Transform<Client,FeedItem>()
          {
            @Override
            public FeedItem apply(final Client client)
              {
                return new FeedItem()
                  {
                    @Override
                    public String id()
                      {
                        // The feed id is derived from both the principal and the client's id, not
                        // from the public clientId.
                        return TenantIdentifiers.string( request.principal(), client.id() );
                      }

                    @Override
                    public ResultRow item()
                      {
                        // The column names and values are parallel arrays, so their order must
                        // stay matched: name first, then clientId.
                        return ResultRows.row( new String[] { NAME, CLIENT_ID }, new String[] { client.name(),
                                                                                    client.clientId() } );
                      }
                  };
              }
          } );
        // Iterators.alsoClose wraps the iterator together with clientsForUser, so closing done
        // through the returned iterator can also reach the source iterable.
        return Iterators.alsoClose( items.iterator(), clientsForUser );
      }


    @Override
    protected Transaction transaction(CompoundPrincipal principal)
      {
        return clients.newTransaction( principal );
      }
    
    @Override
    protected TreeReader<TenantEntity> entityGraphReader()
      {
        return new ClientReader( validator );
      }

    @Reference
    private Clients clients;

    @Reference
    private Validator validator;
    
    /**
     * Columns for each listed row. The secret is never among them.
     */
    private static final String CLIENT_ID = "clientId";
    
    private static final String NAME = "name";
  }
