/*
 * Serves the role collection as a read-only feed. A listing request opens a transaction through
 * the injected Roles service, reads every role visible to the requesting principal and turns each
 * into a feed item holding only its name. Reading a posted entity graph is refused with a
 * method-not-allowed error that names GET as the allowed method.
 */
package oracle.dbtools.rt.oauth.role;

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
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service(provides = ResourceDispatcher.class)
public class RolesRequestHandler extends TenantEntityCollectionRequestHandler {
	
  @Reference
  private Roles roles;
  
  private static final String NAME = "name";
  
  public RolesRequestHandler() {
    super( OAuthProfile.ROLE_URI_TEMPLATES, OAuthProfile.OAUTH_ROLE_JSON );
  }
  
  @Override
  protected TreeReader<TenantEntity> entityGraphReader() {
    // notSupported throws before it can return, so callers receive its method-not-allowed
    // WebException rather than this throw.
    throw notSupported();
  }
  
  @Override
  protected Iterator<FeedItem> items( Transaction txn, RequestEntity request ) {
    Iterable<Role> roles = this.roles.entities( txn, request.principal() );
    Iterable<FeedItem> items = Iterables.transform( roles, new Transform<Role, FeedItem>() {

      @Override
      public FeedItem apply( final Role role ) {
        return new FeedItem(){

          // Roles are listed without an id, so each item carries only the name column.
          public String id() { return null; }

          public ResultRow item() { return ResultRows.row(new String[]{ NAME }, new Object[]{ role.name() }); }
        };
      }
    });
    // The roles iterable is handed to alsoClose together with the derived iterator instead of
    // being dropped once the iterator is taken.
    return Iterators.alsoClose( items.iterator(), roles );
  }
  
  @Override
  protected Transaction transaction( CompoundPrincipal principal ) {
    return roles.newTransaction( principal );
  }
  
  private static WebException notSupported() {
    throw WebException.methodNotAllowed( Iterables.iterable( HttpMethod.GET.method() ) );
  }
}
