/*
 * Serves files bundled on the classpath under jet-content/ in answer to GET requests on /jet/
 * paths. The constructor builds a Resources view rooted at that folder and wraps it in an
 * HttpResourceHandler with base path jet. Each GET is passed unchanged to that handler, which is
 * the only instance state the servlet keeps.
 */
package oracle.dbtools.jet;

import java.io.IOException;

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
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Serves the static content bundled under jet-content/ at the /jet/ path.
 */
@Provides
@Dispatches( {
    // The wildcard template covers paths below /jet/, and the second template lists the bare /jet/
    // root explicitly.
    @PathTemplate( "/jet/:resourcePath*" ),
    @PathTemplate("/jet/")
} )
public class JETResources extends HttpServletBase {
    private final HttpResourceHandler httpResources;
    

    private static final long serialVersionUID = -538044922130362534L;

    @Inject
    JETResources(final ClassLoaderResources classLoaderResources, final HttpResources httpResources, 
            final PathTemplates pathTemplates, final IOStreams streams) {
        // Lookups are made relative to jet-content/, so a request for /jet/js/app.js resolves to
        // jet-content/js/app.js.
        final Resources resources = ResourcesContainer.builder( classLoaderResources ).base( "jet-content/" ).build();
        this.httpResources = httpResources.serve( resources ).basePath( "jet" ).build();
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // The handler does all lookup and response writing.
        this.httpResources.service( req, resp );
    }
    
    
}
