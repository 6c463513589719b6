/*
 * Serves the signed-out page on three routes. The legacy /sign-out is answered with a redirect to
 * /signed-out/. The index renders the localized signed-out.html template with a link back to a
 * start path and ends the sign-in session. Any other path under /signed-out/ is served as a static
 * resource. After the index page, the HTTP session is invalidated whether rendering succeeds or
 * fails.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.io.StringReader;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.FoundException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
@Dispatches({
        @PathTemplate(name="index", value = "/signed-out/"),
        @PathTemplate(name="legacy", value = "/sign-out"),
        @PathTemplate(name="resources", value = "/signed-out/:resource*")
})
public class SignedOutForm extends HttpServlet {
    private static final long serialVersionUID = -47987303304233607L;

    private final HttpResourceHandler httpResources;
    private final Log log;
    private final ResourcesContainer resources;

    // This field supplies each request's SignInState and validates redirect targets from the query
    // string.
    private final SignInFlow status;

    private final IOStreams streams;

    private final PathTemplates pathTemplates;

    @Inject
    SignedOutForm(Log log,
                  PathTemplates pathTemplates,
                  SignInFlow status,
                  IOStreams streams,
                  ClassLoaderResources resources,
                  TashTemplates templates,
                  HttpResources httpResources) {
        this.log = log;

        this.status = status;
        this.pathTemplates = pathTemplates;
        // Template lookups and static files share this container rooted at sign-in/; the handler
        // below serves it under the signed-out base path.
        this.resources = ResourcesContainer.builder(resources)
                .base("sign-in/")
                .build();
        // The built handler is cast so resource() can pass requests straight to its service
        // method.
        this.httpResources = (HttpResourceHandler) httpResources.serve(this.resources)
                .basePath("signed-out")
                .build();

        this.streams = streams;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        // The names match the @Dispatches entries, so the default branch handles the resources
        // route.
        switch(match.name()) {
            case "legacy":
                // The legacy path renders nothing; it is answered by throwing FoundException
                // toward the index path.
                throw new FoundException("^/signed-out/");
            case "index":
                try {
                    signOutForm(req, resp);
                } finally {
                    invalidateSession(req);
                }
                break;
            default:
                resource(req, resp);
        }
    }

    private void invalidateSession(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    private void resource (HttpServletRequest req,
                           HttpServletResponse resp) throws ServletException, IOException {
        httpResources.service(req, resp);
    }

    private void signOutForm(HttpServletRequest req, HttpServletResponse resp) throws IOException, BadRequestException {

        // The state gives the fallback redirect and the session to end later in this method.
        SignInState s = status.state(req);

        // The locale is chosen from the request, so the template is loaded from the matching
        // localized resources.
        Localization l8n = Localization.choose(req);

        Resources resources = l8n.resources(this.resources);
        TashResources templates = new TashResources(log, resources);

        TashTemplate form = templates.template("signed-out.html");

        ImmutableMap.Builder<String, String> params = Immutables.maps().builder();

        String redirect = req.getParameter("r");

        // A null result, from a missing or rejected r parameter, falls back to the redirect stored
        // in the sign-in state.
        redirect = status.validateRedirect(req, redirect);

        if (redirect == null) {
            redirect = s.redirect();
        }

        UriRequest uri = UriRequest.uriRequest(req);

        // The target is resolved against the application's context path, so a relative value
        // becomes a full path within this application.
        redirect = URIs.resolve(uri.getContextPathURI(), redirect).toASCIIString();

        params.add("start-path", redirect);

        // The template is fully rendered into a string before anything is written to the response.
        StringReader text = new StringReader(form.render(params.build()));

        resp.setContentType("text/html");

        // The sign-in session is ended before the body is copied, so any headers or cookies it
        // sets go out before the response is committed.
        s.terminateSession(req, resp);

        streams.copy(text, resp.getWriter());

        // Flushing commits the response before the finally block in doGet invalidates the HTTP
        // session.
        resp.flushBuffer();
    }
}
