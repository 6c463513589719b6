/*
 * Serves files packaged on the class path under adpodimp-content/ in answer to GET requests below
 * /_adpodimp/, using one resource handler built at construction and reused for every request.
 */
package oracle.odimp;

import java.io.IOException;
import java.sql.Connection;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The first template captures any deeper path as resourcePath, and the second matches the bare
 * folder path.
 */
@Dispatches({ @PathTemplate(value = "/_adpodimp/:resourcePath*", overlaps = true), @PathTemplate(value = "/_adpodimp/")})
@EnabledBy("feature.sdw")
@Provides
public class AAPODIMPResources   extends HttpServletBase {

	private final HttpResourceHandler httpResources;

	@Inject
	AAPODIMPResources(ClassLoaderResources classLoaderResources, HttpResources httpResources,
			Connection conn) {
		// Lookups are rooted at the adpodimp-content/ folder of the class loader.
		Resources resources = ResourcesContainer.builder(classLoaderResources).base("adpodimp-content/").build();
		// The base path matches the dispatch prefix, so request paths are read relative to
		// _adpodimp.
		this.httpResources = httpResources.serve(resources).basePath("_adpodimp").build();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Lookup and response writing are left entirely to the handler.
		httpResources.service(req, resp);
	}

	private static final long serialVersionUID = -8907365415148532729L;
}
