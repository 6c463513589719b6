/*
 * Handles the HTTP collection of resource modules at the templates URI, reading and writing the
 * ResourceTemplatesProfile media type. Its overrides give the TenantEntityCollectionRequestHandler
 * base class three things: a reader for incoming module bodies, the feed items that list the
 * modules, and the transaction to run them in. Listing and transactions both go through the
 * injected ResourceModules service, so the items come from the same storage that opened the
 * transaction.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.Iterator;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Resource module entity collection request handler.
 * <p>
 * Each resource module is listed as a {@link FeedItem} with a {@code "title"} column
 * holding the module name.
 * </p>
 */
@Service( provides = ResourceDispatcher.class )
public class ResourceModulesRequestHandler
extends
  TenantEntityCollectionRequestHandler
{

  public ResourceModulesRequestHandler() {
    // CONTENT_TYPE is static, so it is already set from the profile's media type when this
    // constructor passes it to the superclass.
    super( ResourceTemplatesProfile.URI_TEMPLATES, CONTENT_TYPE );
  }

  @Override
  protected TreeReader<TenantEntity> entityGraphReader() {
    // A new reader is made on each call, wired to the injected validator that checks parsed module
    // content.
    return new ResourceModuleReader( validator );
  }

  @Override
  protected Iterator<FeedItem> items( final Transaction txn, final RequestEntity request ) {
    // Only modules visible to the request's principal under this transaction are listed.
    final Iterator<ResourceModule> modulesIter = modules.modules( txn, request.principal() ).iterator();
    // Each module is mapped to one FeedItem, so the feed has exactly as many items as the provider
    // returns modules.
    final Iterator<FeedItem> itemsIter = Iterators.transform( modulesIter, new Transform<ResourceModule, FeedItem>() {

      @Override
      public FeedItem apply( final ResourceModule module ) {
        return new FeedItem() {

          @Override
          public String id() {
            // The feed id joins the requesting principal with the module id, so the same module id
            // yields a tenant-qualified string.
            return TenantIdentifiers.string( request.principal(), module.id() );
          }

          @Override
          public ResultRow item() {
            // Builds a one-column row; a module named "hr" yields the row title=hr.
            return ResultRows.row( new String[] { "title" }, new String[] { module.name() } );
          }

        };
      }

    } );
    return itemsIter;
  }

  @Override
  protected Transaction transaction( final CompoundPrincipal principal ) {
    // Taken from the same ResourceModules service used by items, so listing runs inside a
    // transaction from that storage.
    return modules.newTransaction( principal );
  }

  /**
   * The content-type which this handler consumes and produces.
   */
  private static ContentType CONTENT_TYPE = ResourceTemplatesProfile.MEDIA_TYPE;

  @Reference
  private ResourceModules modules;

  @Reference
  private Validator validator;

}
