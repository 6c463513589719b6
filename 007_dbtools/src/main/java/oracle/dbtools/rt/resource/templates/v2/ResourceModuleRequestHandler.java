/*
 * Serves a single resource module as an HTTP item under the resource-templates URI, with
 * tenant-level access and the templates media type. It supplies the steps the base item handler
 * declares: looking up the module, deleting it, rendering it, and providing a body reader. These
 * steps use the injected module store, transaction provider and validator.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.InputStream;

import oracle.dbtools.common.mime.ContentType;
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
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ResourceModuleRequestHandler extends TenantEntityItemRequestHandler<ResourceModule> {

	public ResourceModuleRequestHandler() {
		super(ResourceTemplatesProfile.URI_TEMPLATES, TenantEntityAccess.TENANT, ResourceTemplatesProfile.MEDIA_TYPE);
	}

	@Override
	protected void delete(final CompoundPrincipal principal, final ResourceModule existing) {
		// txn stays null if newTransaction fails, and that null is what the finally passes to
		// Closeables.close; otherwise the transaction is closed even when delete throws.
		Transaction txn = null;
		try {
			txn = provider.newTransaction(principal);
			modules.delete(txn, principal, existing.id());

		} finally {
			Closeables.close(txn);
		}
	}

	@Override
	protected TreeReader<TenantEntity> entityGraphReader() {
		// A new reader on every call, because a reader's tree builder holds state for one
		// document.
		return new ResourceModuleReader(validator);
	}

	@Override
	protected ResourceModule existing(final CompoundPrincipal principal, final TenantIdentifier id) {
		// The module is looked up with a null transaction.
		return modules.entity(null, principal, id);
	}

	@Override
	protected Entity process(final CompoundPrincipal principal, final ResourceModule existing) {
		// Returns the module's serialized XML, with the templates media type as its Content-Type
		// header.
		return Entities.entity(modules.content(principal, existing), Entities.headers(
				HttpHeader.CONTENT_TYPE, ResourceTemplatesProfile.MEDIA_TYPE));
	}

	@Override
	protected void put(
			final CompoundPrincipal principal,
			final ResourceModule existing,
			final ContentType contentType, final InputStream content) {
		
		super.put(principal, existing, contentType, content);
	}

	@Reference private ResourceModules modules;
	@Reference private ResourceModulesProvider provider;
	@Reference private Validator validator;
}
