/*
 * Serves files packaged on the classpath under "adpavd-content/" to GET requests under /_adpavd/,
 * and only while the "feature.sdw" setting enables it. The constructor builds a resource container
 * rooted at that folder and wraps it in an HTTP handler tied to the "_adpavd" base path. doGet
 * passes each request to that handler, which resolves the requested file and writes the response.
 */
package oracle.avdesigner;

import java.io.IOException;
import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;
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

@Provides
@Dispatches(
{
        // The wildcard template captures everything after /_adpavd/ as resourcePath, and the
        // second template matches the bare root. Both go to the same servlet.
        @PathTemplate
                (
                        value = "/_adpavd/:resourcePath*",
                        overlaps = true
                ),
        @PathTemplate
                (
                        value = "/_adpavd/"
                )
}
)
@EnabledBy("feature.sdw")
public class ADPAVDResources extends HttpServletBase {
    private final HttpResourceHandler httpResources;

    private static final long serialVersionUID = -7142806878758849926L;

    @Inject
    ADPAVDResources(@Named("ords") Connection conn, ClassLoaderResources classLoaderResources, HttpResources httpResources)
    {
        
        // Lookups are relative to "adpavd-content/", so only files under that classpath folder can
        // be reached.
        final Resources resources = ResourcesContainer.builder(classLoaderResources).base("adpavd-content/").build();        
        // The base path matches the prefix used in the dispatch templates.
        this.httpResources = httpResources.serve(resources).basePath("_adpavd").build();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Only GET is overridden here, so other methods fall back to the base class behaviour.
        httpResources.service(req, resp);
    }
    
}
