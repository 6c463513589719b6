/*
 * Serves a landing page and its static files under /sql-developer, gated by the three listed
 * settings. A GET is routed by the name of the matched path template. The bare path renders the
 * localized index.html template, and any deeper path goes to a resource handler over the same
 * sign-in/ resources. The only value passed into the template is whether a database service name
 * suffix was configured.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.io.StringReader;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides
@Dispatches({
	@PathTemplate(name="resources",value="/sql-developer/:resourcePath*"),
	@PathTemplate(name="index",value="/sql-developer"),
})
@EnabledBy({"restEnabledSql.active","feature.sdw","database.api.enabled"})
public class SDWLandingServlet extends HttpServletBase {

    private final HttpResourceHandler httpResources;
    private final Log log;
    private final ResourcesContainer resources;
    private final IOStreams streams;
    private final PathTemplates pathTemplates;
    // True when the optional db.serviceNameSuffix value was injected as non-null; the page
    // receives it as the text "true" or "false".
    private final boolean isSuffixDefined;
    
    @Inject
    SDWLandingServlet(Log log, PathTemplates pathTemplates, IOStreams streams, ClassLoaderResources classLoaderResources, HttpResources httpResources, @Optional @Named("db.serviceNameSuffix") String suffix) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.streams = streams;
		// Both the page template and the static files are looked up under the sign-in/ prefix of
		// the class loader resources.
		this.resources = ResourcesContainer.builder(classLoaderResources)
				.base("sign-in/")
				.build();
        // The handler maps request paths below sql-developer onto those resources; the cast relies
        // on build() returning an HttpResourceHandler.
        this.httpResources = (HttpResourceHandler) httpResources.serve(resources).basePath("sql-developer").build();
		isSuffixDefined = suffix != null;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	PathTemplateMatch match = pathTemplates.matchedTemplate(req);
    	// Only the index template gets the rendered page; the resources template and any other
    	// match fall through to the static resource handler.
    	switch (match.name()) {
    	case "index": serveLandingPage(req, resp); break;
    	default: resource(req, resp); break;
    	}
    }

    private static final String TEMPLATE_FILENAME = "index.html";
    private static final String SUFFIX_SUBSISTUTION = "suffixDefined";

    private void serveLandingPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The locale is chosen for each request, so each call builds a fresh localized resource
		// view and template set.
		Localization l8n = Localization.choose(req);
		Resources resources = l8n.resources(this.resources);
		TashResources templates = new TashResources(this.log,resources);
		TashTemplate signInForm = getLandingPageTemplate(templates, req);
		AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
		params.add(SUFFIX_SUBSISTUTION,Boolean.toString(isSuffixDefined));
		// The page is rendered fully into a string before anything is written, so a rendering
		// failure surfaces before the content type is set.
		StringReader text = new StringReader(signInForm.render(params.build()));

		resp.setContentType("text/html");
		streams.copy(text,resp.getWriter());

        // Flushing commits the response, so headers and status can no longer change afterwards.
        resp.flushBuffer();
	}
    private TashTemplate getLandingPageTemplate(TashResources resources, HttpServletRequest req) throws IOException {
        TashTemplate signInTemplate = resources.template(TEMPLATE_FILENAME);
        return signInTemplate;
	}

	private void resource(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        httpResources.service(req, resp);
    }

    private static final long serialVersionUID = -7142876878758849926L;

}
