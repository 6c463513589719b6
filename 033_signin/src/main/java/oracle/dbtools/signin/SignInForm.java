/*
 * Servlet for the sign-in page and the files it uses, all under /sign-in/. doGet sends the "index"
 * template to the form renderer and every other match to a static resource handler. Both are
 * rooted at the classpath folder "sign-in/". Rendering first asks SignInFlow for validated state,
 * then picks a localized template by the request's "r" referral. It fills the template with the
 * CSRF token, any user id and any status message. The CSRF token is also sent as a response
 * header, and SignInState adds its part to the response before the HTML body is written.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

@Provides
@Dispatches({
    @PathTemplate(name = "index", value = "/sign-in/"),
    @PathTemplate(name = "resources", value = "/sign-in/:resource*")
})
//
// Serves the login form, and provides access to resources used by the page
//

public class SignInForm extends HttpServlet {

   
    @Inject
    SignInForm(final Log log,
               final LocalePreference locale,
               final PathTemplates pathTemplates,
               final SignInFlow status,
               final IOStreams streams,
               final ClassLoaderResources resources,
               final TashTemplates templates,
               final HttpResources httpResources,
               ResourceModulePatterns routes)
    {
        this.log = log;
        this.locale = locale;
        this.status = status;
        this.pathTemplates = pathTemplates;
        this.routes = routes;
        // One resource container serves both the localized templates and the static files, so both
        // share the "sign-in/" base.
        this.resources = ResourcesContainer.builder(resources)
            .base("sign-in/")
            .build();
        // The builder's result is cast to HttpResourceHandler so it can be called directly as a
        // servlet-style service.
        this.httpResources = (HttpResourceHandler) httpResources.serve(this.resources)
                .basePath("sign-in")
                .build();
        this.streams = streams;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);

        // Only the "index" match renders the form; any other template name, including "resources",
        // is served as a static file.
        switch (match.name()) {
            case "index":
                signInForm(req, resp);
                break;

            default:
                resource(req, resp);
                break;
        }
    }


    private void resource(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        this.httpResources.service(req, resp);
    }


    private void signInForm(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, BadRequestException
    {
        // State is resolved first, so a rejected redirect or CSRF error raises BadRequestException
        // before anything is written to the response.
        SignInState state = this.status.state(req);

        Localization localization = Localization.choose(req);
        Resources resources = localization.resources(this.resources);
        TashResources templates = new TashResources(this.log, resources);
        TashTemplate signInForm = getSignInTemplate(templates, req);

        StatusMessage msg = state.message();

        // The same token goes into both the header and the form parameters, so a script and a form
        // post can each present it.
        resp.setHeader("CSRF-Token", state.csrf());

        AssociativeArrays.Builder<String, String> params =
            AssociativeArrays.builder();

        params.add("csrf", state.csrf());

        String userId = state.userId();

        if (userId != null) {
            params.add("userid", userId);
        }

        // A message exists only on GET, since SignInFlow reads status messages only for that
        // method; its type is lower-cased for use in the template.
        if (msg != null) {
            params.add("msg", msg.toString(this.locale));
            params.add("msg_type", msg.type().toString().toLowerCase());
        }

        StringReader text = new StringReader(signInForm.render(params.build()));

        resp.setContentType("text/html");
        // This is called before the writer is obtained and the body copied, so anything it sets on
        // the response goes out with the headers.
        state.signInForm(resp);
        this.streams.copy(text, resp.getWriter());

        resp.flushBuffer();
    }
    
    /*
     * Test if the "r" parameter of the request matches one of the patterns in templatesMap.
     * 
     * If referred to with _sdw/ then return the SDW sign in form.
     * If referred to with _webui/ or console/ then return the WebUI sign in form.
     * 
     * Otherwise return the default sign-in.html.
     * 
     */
    
	private TashTemplate getSignInTemplate(TashResources resources, HttpServletRequest req) throws IOException {
		TashTemplate signInTemplate = null;
		// The referral comes from the matched path template's parameters, not directly from the
		// request's query parameters.
		PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
		MultiMap<String, String> parameterMap = match.parameters();
		if (parameterMap != null) {
			String referral = parameterMap.get("r");
			if (referral != null && referral.length()>0 ) {
				// HashMap keys have no fixed order, so the first key whose pattern matches the
				// referral decides the template; each prefix has both a bare and a wildcard key
				// mapping to the same file.
				for (String key : templatesMap.keySet()){
					// Each pattern is compiled again on every request for every key until one
					// matches.
					RoutePattern compiledPattern = this.routes.servicePattern("", key, 1);
					RoutePatternMatch candidateMatches = compiledPattern.matches(referral);
					if (candidateMatches != null) {
						signInTemplate = resources.template(templatesMap.get(key));
						break;
					}
				}
			}
		}
		
		// Used when there is no referral, it is empty, or it matches no key.
		if (signInTemplate == null) {
			signInTemplate = resources.template("sign-in.html");
		}
		return signInTemplate;
	}



    // The map is public, static and mutable, so entries added anywhere in the JVM change template
    // choice for every instance.
    public static Map<String, String> templatesMap = new HashMap<String, String>();
    private final HttpResourceHandler httpResources;
    private final LocalePreference locale;
    private final Log log;
    private final ResourcesContainer resources;
    private final SignInFlow status;
    private final IOStreams streams;
    private final PathTemplates pathTemplates;
    private final ResourceModulePatterns routes;

    private static final long serialVersionUID = 4343946279048091708L;

    static {
    	// Referrals under _sdw/ select the SDW page, and those under _webui/ or console/ select
    	// the WebUI page.
    	templatesMap.put("_sdw/*", "sdw-sign-in.html");
    	templatesMap.put("_sdw/", "sdw-sign-in.html");
    	templatesMap.put("_webui/*", "webui-sign-in.html");
    	templatesMap.put("_webui/", "webui-sign-in.html");
    	templatesMap.put("console/*", "webui-sign-in.html");
    	templatesMap.put("console/", "webui-sign-in.html");
    }
    
}
