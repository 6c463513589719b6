/*
 * HTTP handler for a single module-scope URI. It is registered both as a ResourceDispatcher and
 * under its own class. The inherited item handler drives each request, while this class supplies
 * the lookup, the JSON representation, deletion and the JSON reader. Storage is delegated to the
 * injected ModuleScopesProvider. The constructor fixes tenant-level access, the OAuth module-scope
 * URI templates and the module-scope JSON media type.
 */
package oracle.dbtools.scope.module;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * The representation of a single scope URI.
 */
@Service( provides =
{ ResourceDispatcher.class, ModuleScopeRequestHandler.class })
public class ModuleScopeRequestHandler extends TenantEntityItemRequestHandler<ModuleScope> {

    public ModuleScopeRequestHandler() {
        super(OAuthProfile.MODULE_SCOPE_URI_TEMPLATES, TenantEntityAccess.TENANT, OAuthProfile.OAUTH_MODULE_SCOPE_JSON);
    }

    @Override
    public ResourceDispatcher.Score canDispatch(final RequestEntity request) {
        return super.canDispatch(request);
    }

    @Override
    protected void delete(final CompoundPrincipal principal, final ModuleScope existing) {
        Transaction txn = null;
        try {
            // Deletion runs in its own transaction, created for the calling principal.
            txn = moduleScopes.newTransaction(principal);
            moduleScopes.delete(txn, principal, existing.id());
        } finally {
            // Closing in finally releases the transaction even when delete throws.
            Closeables.close(txn);
        }
    }

    @Override
    protected TreeReader<TenantEntity> entityGraphReader() {
        return new ModuleScopeJSONReader();
    }

    @Override
    protected ModuleScope existing(final CompoundPrincipal principal, final TenantIdentifier id) {
        // The lookup passes no transaction.
        return moduleScopes.entity(null, principal, id);
    }

    @Override
    protected Entity process(final CompoundPrincipal principal, final ModuleScope existing) {
        // Uses the same media type that the constructor registers, so responses match the
        // handler's declared type.
        return Entities.entity(existing.content(), Entities.headers(HttpHeader.CONTENT_TYPE, OAuthProfile.OAUTH_MODULE_SCOPE_JSON));
    }

    // Injected storage shared by the lookup and delete paths.
    @Reference
    private ModuleScopesProvider moduleScopes;
}
