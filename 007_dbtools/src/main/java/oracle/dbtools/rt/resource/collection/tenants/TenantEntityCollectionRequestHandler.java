package oracle.dbtools.rt.resource.collection.tenants;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.CollectionRequestHandler;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.WebException;

/**
 * @see CollectionRequestHandler
 */
public abstract class TenantEntityCollectionRequestHandler extends CollectionRequestHandler<TenantIdentifier> {
  /**
   * acceptable lists content types allowed on POST; passing none rejects every type according to
   * Requests.acceptable.
   */
  protected TenantEntityCollectionRequestHandler(CollectionUriTemplates uriTemplates, ContentType... acceptable) {
    super(uriTemplates, acceptable);
  }

  /**
   * <p>
   * Creates a new item using the content and delegates to
   * {@link TenantEntityTreeStorage#create(CompoundPrincipal, Tree)}.
   * </p>
   */
  @Override
  protected TenantIdentifier create(CompoundPrincipal principal, InputStream content) {
    // The body is parsed into a tree before storage sees it, and storage returns the new item's
    // identifier.
    try {
      return storage.create(principal, this.entityGraphReader().read(principal, content));
    }
    catch(IOException e) {
      throw WebException.internalError(e);
    }
  }

  /**
   * <p>
   * Provide access to a {@link TreeReader reader} for {@link Tree entity
   * trees}.
   * </p>
   * @return the {@link TreeReader reader}.
   */
  protected abstract TreeReader<TenantEntity> entityGraphReader();

  @Override
  protected String string(CompoundPrincipal principal, TenantIdentifier id) {
    // Encodes the id for the item URI with the principal, so the forward location matches what the
    // item handler decodes.
    return TenantIdentifiers.string(principal, id);
  }

  @Reference
  TenantEntityTreeStorage storage;
}
