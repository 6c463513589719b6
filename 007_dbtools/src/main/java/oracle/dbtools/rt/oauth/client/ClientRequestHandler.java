/*
 * Handles a single OAuth client resource at the client URI templates. A GET returns the stored
 * content labelled with the client JSON media type. A PUT parses the body with ClientReader,
 * copies the existing generated credentials onto it and passes it to the base update. A DELETE
 * removes the client inside a transaction from Clients. The base class locates the stored client
 * for each request through existing(), which reads it from the injected Clients service.
 */
package oracle.dbtools.rt.oauth.client;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service( provides = ResourceDispatcher.class )
public class ClientRequestHandler extends TenantEntityItemRequestHandler<Client>
  {
    public ClientRequestHandler()
      {
        super( OAuthProfile.CLIENT_URI_TEMPLATES, TenantEntityAccess.CREATOR, OAuthProfile.OAUTH_CLIENT_JSON );
      }

    @Override
    protected Entity process(CompoundPrincipal principal, Client existing)
      {
        // The stored content is returned as is, with only the Content-Type header added.
        return Entities.entity( existing.content(),
          Entities.headers( HttpHeader.CONTENT_TYPE, OAuthProfile.OAUTH_CLIENT_JSON ) );
      }

    @Override
    protected void put(CompoundPrincipal principal, Client existing, Tree<TenantEntity> tree)
      {
        // The cast relies on entityGraphReader building Client nodes, which ClientReader does
        // through newEntity.
        Client updated = (Client) tree.node();
        // The id and secret are carried over from the stored client because the reader never sets
        // them. Without this a PUT would save the client without its issued credentials.
        updated.clientId( existing.clientId() );
        updated.clientSecret( existing.clientSecret() );
        
        super.put( principal, existing, tree );
      }

    @Override
    protected void delete(CompoundPrincipal principal, Client existing)
      {
        // Declared outside the try so that the finally block can close whatever transaction was
        // opened.
        Transaction txn = null;
        try
          {
            txn = clients.newTransaction( principal );
            clients.delete( txn, principal, existing.id() );
          }
        finally
          {
            Closeables.close( txn );
          }
      }

    @Override
    protected TreeReader<TenantEntity> entityGraphReader()
      {
        // A fresh reader is built for each request, sharing the injected Validator.
        return new ClientReader( validator );
      }

    @Override
    protected Client existing(CompoundPrincipal principal, TenantIdentifier id)
      {
        Client client = clients.entity( null, principal, id );
        return client;
      }

    @Reference
    private Clients clients;

    @Reference
    private Validator validator;
  }
