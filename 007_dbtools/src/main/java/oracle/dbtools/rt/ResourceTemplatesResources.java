/*
 * Serves files from the www/ folder of the class loader for requests under /ui, /resources, /js
 * and /css, with the base path set to the root. GET requests go to an HttpResourceHandler built
 * once in the constructor, which also answers authorization constraint checks. When a schema
 * connection factory is injected and its schema type is ORDS-enabled, a GET for the legacy OAuth
 * clients page gets a redirect instead of a file.
 */
package oracle.dbtools.rt;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.errors.FoundException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Serves the static resources found under the <code>www/</code> class loader base
 * for the <code>/ui/*</code>, <code>/resources/*</code>, <code>/js/*</code> and
 * <code>/css/*</code> paths.
 */
@Provides({HttpServlet.class})
@Dispatches({
	@PathTemplate("/ui/*"), 
	@PathTemplate("/resources/*"),
	@PathTemplate("/js/*"),
	@PathTemplate("/css/*")
})
public class ResourceTemplatesResources extends HttpServletBase {
	private static final String LEGACY_CLIENTS_UI_PATH = "/ui/oauth2/clients/";
	// Passed as is to UriRequest.resolveLocation to build the redirect target.
	private static final String ORDS_CLIENTS_UI_PATH = "^/oauth/clients/";

	private final HttpResourceHandler httpResources;
	private final boolean shouldRedirect;
	
	@Inject
	ResourceTemplatesResources(ClassLoaderResources classLoaderResources, HttpResources httpResources, PathTemplates pathTemplates, IOStreams streams,
			@Optional SchemaConnectionFactory connectionFactory) {
		Resources resources = ResourcesContainer.builder(classLoaderResources)
				.base("www/").build(); //$NON-NLS-1$
		// Built once and shared by all requests for both serving and constraint lookups.
		this.httpResources = (HttpResourceHandler) httpResources.serve(resources)
				.basePath("/").build(); //$NON-NLS-1$
		
		// False when no connection factory is injected, so without one the legacy path is served
		// as an ordinary resource.
		shouldRedirect =  connectionFactory != null && connectionFactory.id().schemaType().isOrdsEnabled();
	}
	
	@Override
	public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
		return httpResources.getConstraint(request);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// redirect the legacy OAuth clients UI to the ORDS one
		if (shouldRedirect && LEGACY_CLIENTS_UI_PATH.equals(req.getPathInfo())) {
			UriRequest uri = UriRequest.uriRequest(req);
			String location = uri.resolveLocation(ORDS_CLIENTS_UI_PATH);
			// Throwing ends the request here with the found status and the resolved location, so
			// the resource handler is never reached.
			throw new FoundException(location);
		}
		
		httpResources.service(req, resp);
	}

	private static final long serialVersionUID = -5226405451148029240L;
}
