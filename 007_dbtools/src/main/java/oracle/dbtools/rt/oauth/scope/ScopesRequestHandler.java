/*
 * Serves the scope collection as a feed and accepts scope JSON through ScopeReader. A listing
 * request gets a transaction from the injected Scopes service, reads the principal's scopes
 * through the scopes listing rather than entities, and maps each to a feed item whose id is the
 * principal-relative string form of the scope identifier and whose row holds name, title and
 * description. It is registered both as a resource dispatcher and under its own type.
 */
package oracle.dbtools.rt.oauth.scope;

import java.io.IOException;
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
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = { ResourceDispatcher.class, ScopesRequestHandler.class })
public class ScopesRequestHandler extends TenantEntityCollectionRequestHandler {

  @Reference
  private Scopes scopes;
  
  private static final String DESCRIPTION = "description";

  private static final String NAME = "name";
  
  private static final String TITLE = "title";
  
  public ScopesRequestHandler() {
    super( OAuthProfile.SCOPE_URI_TEMPLATES, OAuthProfile.OAUTH_SCOPE_JSON );
  }

  @Override
  public Entity get( final RequestEntity request ) throws IOException {
    // Overrides only to delegate; the collection behaviour comes entirely from the base handler.
    return super.get( request );
  }

  @Override
  protected TreeReader<TenantEntity> entityGraphReader() {
    return new ScopeReader();
  }
  
  @Override
  protected Iterator<FeedItem> items( Transaction txn, final RequestEntity request ) {
    Iterable<Scope> scopes = this.scopes.scopes( txn, request.principal() );
    Iterable<FeedItem> items = Iterables.transform( scopes, new Transform<Scope, FeedItem>() {

      @Override
      public FeedItem apply( final Scope scope ) {
        return new FeedItem(){

          public String id() {
            // The id is computed each time it is asked for, from the request's principal and the
            // scope's identifier.
            return TenantIdentifiers.string( request.principal(), scope.id() );
          }
          
          public ResultRow item() {
            // Column names and values are matched by position, so the two arrays must keep the
            // same order and length.
            return ResultRows.row(
                new String[]{ NAME, TITLE, DESCRIPTION },
                new Object[]{ scope.name(), scope.title(), scope.description() });
          }
        };
      }
    });
    return Iterators.alsoClose( items.iterator(), scopes );
  }
  
  @Override
  protected Transaction transaction( CompoundPrincipal principal ) {
    return scopes.newTransaction( principal );
  }
}
