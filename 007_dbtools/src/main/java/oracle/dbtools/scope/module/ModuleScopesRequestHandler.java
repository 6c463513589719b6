/*
 * Lists module-to-scope pairs for the requesting tenant as a feed. The constructor gives the base
 * collection handler its URI templates and JSON profile. The injected provider opens the
 * transaction and then supplies the scopes for the same principal. Each scope becomes one feed
 * item whose row has a module and a scope column.
 */
package oracle.dbtools.scope.module;

import java.io.InputStream;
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
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = { ResourceDispatcher.class, ModuleScopesRequestHandler.class })
public class ModuleScopesRequestHandler extends TenantEntityCollectionRequestHandler {

  public ModuleScopesRequestHandler() {
    super(OAuthProfile.MODULE_SCOPE_URI_TEMPLATES, OAuthProfile.OAUTH_MODULE_SCOPE_JSON);
  }

  @Override
  protected TenantIdentifier create(final CompoundPrincipal principal, final InputStream content) {
    // Delegates unchanged to the inherited create; the override adds no logic of its own.
    return super.create(principal, content);
  }

  @Override
  protected TreeReader<TenantEntity> entityGraphReader() {
    return new ModuleScopeJSONReader();
  }

  // Set by the service framework through @Reference; both items and transaction depend on it.
  @Reference private ModuleScopesProvider moduleScopes;

  @Override
  protected Iterator<FeedItem> items(final Transaction txn, final RequestEntity request) {
    // The lookup is narrowed to the principal making the request.
    final Iterable<ModuleScope> moduleScopes = this.moduleScopes.entities(txn, request.principal());
    final Iterable<FeedItem> items = Iterables.transform(moduleScopes, new Transform<ModuleScope, FeedItem>() {
      @Override
      public FeedItem apply(final ModuleScope moduleScope) {
        return new FeedItem() {
          @Override
          public String id() {
            // The id is built from the request principal and the scope's own id, not from the
            // scope id alone.
            return TenantIdentifiers.string(request.principal(), moduleScope.id());
          }

          @Override
          public ResultRow item() {
            // Names and values pair by position: "module" takes moduleName and "scope" takes
            // scopeName.
            return ResultRows.row(
              new String[] { "module", "scope" },
              new Object[] {
                moduleScope.moduleName(),
                moduleScope.scopeName()
              }
            );
          }
        };
      }
    });
    // Iterators.alsoClose ties the provider's iterable to the returned iterator, so closing the
    // iterator also closes the iterable.
    return Iterators.alsoClose(items.iterator(), moduleScopes);
  }

  @Override
  protected Transaction transaction(final CompoundPrincipal principal) {
    // Opened by the same provider that items reads from.
    return moduleScopes.newTransaction(principal);
  }

}
