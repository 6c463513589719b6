package oracle.dbtools.rt.resource.collection.tenants;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantEntityAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.resource.collection.ItemRequestHandler;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.WebException;

public abstract class TenantEntityItemRequestHandler<T extends TenantEntity> extends ItemRequestHandler<T> {
  protected TenantEntityItemRequestHandler(CollectionUriTemplates uriTemplates, TenantEntityAccess entityAccess, ContentType... acceptable) {
    // Authorization is fixed to the tenant entity policy built from entityAccess; subclasses
    // cannot pass another policy.
    super(uriTemplates, new TenantEntityAuthorizationPolicy<T>(entityAccess), acceptable);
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
  protected TenantIdentifier id(CompoundPrincipal principal, String idValue) {
    // The id text is interpreted within the caller's tenant, so the same string can name different
    // items for different tenants.
    TenantPrincipal tenant = TenantPrincipal.tenant(principal);
    return tenant.valueOf(idValue);
  }

  /**
   * <p>
   * Reads the content as a tree and delegates to
   * {@link #put(CompoundPrincipal, TenantEntity, Tree)}.
   * </p>
   */
  @Override
  protected void put(CompoundPrincipal principal, T existing, ContentType contentType, InputStream content) {
    try {
      // The whole body is read into a tree before storage is called, so a parse error leaves the
      // stored instance untouched.
      Tree<TenantEntity> tree = entityGraphReader().read(principal, content);
      put(principal, existing, tree);
    }
    catch(IOException e) {
      throw WebException.internalError(e);
    }
  }

  /**
   * <p>
   * Delegates to {@link TenantEntityTreeStorage#update(CompoundPrincipal, TenantIdentifier, Tree)}
   * implying updating of the entire contents of the instance.
   * </p>
   */
  protected void put(CompoundPrincipal principal, T existing, Tree<TenantEntity> tree) {
    // Replaces the entire contents of the item with the tree rather than merging fields.
    storage.update(principal, existing.id(), tree);
  }

  @Override
  protected String string(CompoundPrincipal principal, TenantIdentifier id) {
    // Must match the collection handler's encoding so PUT forwards to the same URI form that POST
    // returns.
    return TenantIdentifiers.string(principal, id);
  }

  @Reference
  private TenantEntityTreeStorage storage;
}
