/*
 * Serves files packed on the classpath under adpins-content/ to GET requests whose path starts
 * with /_adpins/, and only when the feature.sdw setting enables it. The constructor builds the
 * file source and its HTTP handler once. doGet passes every request to that handler.
 */
package oracle.insights;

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
 * The first template matches any path below /_adpins/ and captures the rest as resourcePath. The
 * second matches the bare /_adpins/ root.
 */
@Dispatches(value = {@PathTemplate(value = "/_adpins/:resourcePath*", overlaps = true), @PathTemplate(value = "/_adpins/")
})
@EnabledBy("feature.sdw")
@Provides
public class AAPInsightResources extends HttpServletBase {

    // Built once in the constructor and then shared by every request this servlet handles.
    private final HttpResourceHandler httpResources;
    private static final long serialVersionUID = -8907365415148532729L;

    @Inject
    AAPInsightResources(ClassLoaderResources classLoaderResources,
                        HttpResources httpResources, Connection conn) {
        Resources resources = ResourcesContainer.builder(classLoaderResources)
                .base("adpins-content/")
                .build();
        // The base path _adpins matches the prefix in the dispatch templates.
        this.httpResources = httpResources.serve(resources).basePath("_adpins").build();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only GET is overridden here.
        this.httpResources.service(req, resp);
    }
}
