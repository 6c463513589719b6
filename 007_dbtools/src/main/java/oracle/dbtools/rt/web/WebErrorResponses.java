/*
 * Builds the HTML error responses sent for failed requests. errorPage wraps a WebErrorResponse
 * that holds an error in a private ErrorResponse. When that object renders, it takes the status
 * and headers from the error's own entity. If the status allows a body, it replaces the body with
 * either a configured external error page or the internal error.html template, filled with the
 * status, reason fragments, a sign-in link, an optional stack trace and the log text. activate
 * must run first, because it sets the three template and page fields that rendering reads.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.HttpHeader;
import java.io.IOException;
import java.util.Map;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;

@Service
public class WebErrorResponses {

    private TemplateResourceGenerator errorTemplate;
    private ExternalErrorPages externalErrorPages;
    private TemplateResourceGenerator reasonTemplate;

    private static final String REASONS = "reasons";

    private static final String STACK_TRACE = "stackTrace";
    private static final String STATUS_CODE = "statusCode";
    private static final String STATUS_MESSAGE = "statusMessage";
    private static final String UNAUTHORIZED = "unauthorized";

    public HasResponse errorPage(final WebErrorResponse errors,
                                 final String log) throws IOException {
        // Returns null when there is no error, so callers must check for null before asking for a
        // response.
        if (!errors.hasError()) return null;
        final ErrorResponse errorResponse = new ErrorResponse(errors,
                log);

        return errorResponse;
    }

    public WebErrorResponse errorResponse() {
        return new WebErrorResponse();
    }

    @SuppressWarnings("unused")
    protected void activate(final ServiceProperties properties) {
        // The two field names listed after the file name, REASONS and UNAUTHORIZED, are the fields
        // that later receive HTML fragments built by this class; the other fields get plain text.
        errorTemplate = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML,
                                        "error.html",
                                        REASONS,
                                        UNAUTHORIZED);
        reasonTemplate = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML,
                                         "reason.html");

        // External error pages are built from an empty configuration map.
        externalErrorPages = ExternalErrorPages.externalErrorPages(ConfigurationMap.empty());
    }

    /**
     * Renders reason.html once per Reason and joins the results with no separator. The result is
     * an empty string when the cause is not a WebException (including a null cause, since
     * instanceof is false for null) or when it has no reasons.
     */
    String reasons(final LocalePreference localePreference,
                   final WebErrorResponse errors) {
        final ResponseException cause = errors.cause();
        final StringBuilder reasonsText = new StringBuilder();
        if (cause instanceof WebException) {
            for (final Reason reason : ((WebException) cause).reasons()) {
                reasonsText.append(reasonTemplate.encode(localePreference,
                                                         "target",
                                                         reason.target(),
                                                         "reason",
                                                         reason.toString(localePreference)));
            }
        }
        final String reasonsHtml = reasonsText.toString();
        return reasonsHtml;
    }

    private boolean includeStackTrace() {
        // Reads the debug.printDebugToScreen setting with "false" as the default text, converts it
        // with PrimitiveTypes and casts the result to Boolean.
        return (Boolean) PrimitiveTypes.valueOf(ConfigurationMap.empty().get("debug.printDebugToScreen",
                                   "false"),
                       Boolean.class);
    }

    /**
     * Lazily renders the error for a specific request and passes the error's session attributes
     * through unchanged.
     */
    private final class ErrorResponse implements HasResponse,
                                                 HasSessionAttributes {
        private final WebErrorResponse errors;

        private final String log;

        private ErrorResponse(final WebErrorResponse errors,
                              final String log) {
            this.errors = errors;

            this.log = log;
        }

        @Override
        public Entity response(final RequestEntity request) throws IOException {
            final LocalePreference localePreference = LocalePreference.preference(request);
            // Starts from the entity the error itself produces, so its status and headers are the
            // base of the final response.
            Entity response = errors.response(request);
            final HttpStatusCode statusCode = HttpStatusCode.statusCode(response);
            // When the status carries no body, the error's entity is returned as is.
            if (statusCode.hasBody()) {
                Entity page = null;
                if (externalErrorPages.hasExternalErrorPage(statusCode)) {
                    page = externalErrorPages.errorPage(statusCode,
                                                        reasons(localePreference,
                                                                errors));
                } else {
                    page = internalErrorPage(statusCode,
                                             request,
                                             localePreference,
                                             errors,
                                             log);
                }

                // The rendered page becomes the body, and the headers from the error's entity are
                // carried over onto it.
                response = Entities.merge(page,
                                 response.headers());
            }
            return response;
        }

        @Override
        public Map<String, Object> session() {
            return errors.session();
        }
    }

    private Entity internalErrorPage(final HttpStatusCode statusCode,
                                     final RequestEntity request,
                                     final LocalePreference localePreference,
                                     final WebErrorResponse errors,
                                     final String log) throws IOException {

        final String reasonsHtml = reasons(localePreference,
                                           errors);

        final ResponseException cause = errors.cause();
        String stackTrace = "";
        // The stack trace is added only when there is a cause and the debug setting is on;
        // otherwise the template gets an empty string.
        if ((cause != null) && (includeStackTrace())) stackTrace = Throwables.stackTrace(cause);

        // This is an empty string for every status except 401.
        final String unauthorizedHtml = unauthorized(localePreference,
                                                     request,
                                                     statusCode.statusCode());

        final String html = errorTemplate.encode(localePreference,
                                                 STATUS_CODE,
                                                 Integer.toString(statusCode.statusCode()),
                                                 STATUS_MESSAGE,
                                                 statusCode.message(),
                                                 REASONS,
                                                 reasonsHtml,
                                                 UNAUTHORIZED,
                                                 unauthorizedHtml,
                                                 STACK_TRACE,
                                                 stackTrace,
                                                 "log",
                                                 log);
        // The filled template becomes the body, with an HTML Content-Type header.
        return Entities.entity(StreamCopy.toInputStream(html),
                      Entities.headers(HttpHeader.CONTENT_TYPE,
                              ContentTypes.HTML));
    }

    private String unauthorized(final LocalePreference localePreference,
                                final RequestEntity request,
                                final int status) throws IOException {
        // Builds a sign-in link that returns to the requested page. For example, base B and path
        // /ui/page give B followed by sign-in/?r= and then the URL-encoded text ui/page.
        if (401 == status) {
            final Template unauthorized = new Template("<p>Access to this resource is protected. " +
                                               "Please <a href=\"{redirect}\">sign in</a> to access this resource.</p>");
            final StringBuilder redirect = new StringBuilder();
            redirect.append(request.base());
            redirect.append("sign-in/?r=");
            String path = request.path();
            // The leading slash is dropped so the path in the r parameter is relative to the base.
            if (path.startsWith("/")) path = path.substring(1);
            redirect.append(URLEncoding.encode(path));
            return unauthorized.encode("redirect",
                                       redirect.toString());
        }
        return "";
    }

    private static final String ESCAPED_QUERY_DELIMITER = URLEncoding.encode("?");
}
