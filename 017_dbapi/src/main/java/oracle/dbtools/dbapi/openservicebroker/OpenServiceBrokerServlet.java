/*
 * HTTP endpoint for the Open Service Broker catalog (GET) and service instances (PUT and DELETE),
 * registered under the ords-db-api group and switched off by a configuration setting. It passes
 * its dependencies to AbstractOpenServiceBroker along with the connection chosen by OSBDelegates,
 * then asks the delegates for a handler bound to this servlet. provision, staticCatalogPath and
 * tokens forward to that handler, so CDB or non-CDB behaviour is fixed when the servlet is
 * constructed.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides(HttpServlet.class)
@Dispatches({
    // The catalog is not paginated; instance requests must send JSON.
    @PathTemplate(name="catalog", value="/openservicebroker/v2/catalog", pagination= PaginationStrategy.NOT_PAGINATED, methods="GET"),
    @PathTemplate(name="service_instance", value="/openservicebroker/v2/service_instances/:instance_id", methods={"PUT","DELETE"}, accepts="application/json")
})
@BelongsTo(value="ords-db-api")
@DisabledBy(value="database.api.management.services.disabled")
@IntroducedSince(value="20.1.0")
public class OpenServiceBrokerServlet extends AbstractOpenServiceBroker  {
	
	private static final long serialVersionUID = -1593521867580680604L;

	private final OpenServiceBrokerHandler handler;

    @Inject
	public OpenServiceBrokerServlet(final Log log, final PathTemplates pathTemplates,
			final ClassLoaderResources classLoaderResources, final ObjectMapper jsonMapper,
			final URLMappingTargetIdentifier targetIdentifier,
			final TashTemplates tashTemplates, final IOStreams streams, final OSBDelegates delegates,
			@Named(OpenServiceBrokerSettings.EXCLUDE) final boolean excludePool) {
		super(log, pathTemplates, classLoaderResources, jsonMapper, targetIdentifier, tashTemplates, streams,
				delegates.connection(), excludePool);
    	// Created after super returns because the handler keeps this servlet and, in the non-CDB
    	// case, reads its class loader resources in its constructor.
    	handler = delegates.handler(this);
		
	}

	@Override
    protected void provision(final ProvisioningRequest provisioningRequest, final HttpServletResponse resp) throws ServletResponseException {
       handler.provision(provisioningRequest, resp);
    }

    @Override
    protected String staticCatalogPath() {
        return handler.staticCatalogPath();
    }
    
    @Override
    protected Map<String, String> tokens(String encodedPoolIdentifier) {
    	return handler.tokens(encodedPoolIdentifier);
    }
}
