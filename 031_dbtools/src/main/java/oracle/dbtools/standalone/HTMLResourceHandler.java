package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;

/**
 * {@link ResourceHandler} that provides search fall through for files with any ".htm" or ".html"
 * extension.
 * 
 */
public class HTMLResourceHandler extends ResourceHandler {

    /**
     * The order matters. A welcome file redirects to its folder, e.g. "/docs/index.html" to
     * "/docs/". An explicit .html or .htm file redirects to the path without its suffix, e.g.
     * "/docs/page.html" to "/docs/page". Anything else is served by the parent, and getResource
     * falls back to page.html.
     */
    @Override
    public void handle(final String target, final Request baseRequest,
        final HttpServletRequest request, final HttpServletResponse response) throws IOException,
        ServletException {

        // Captured before the parent runs, so checkRequestHandled can tell whether the parent
        // changed the status.
        final int initialStatus = baseRequest.getResponse().getStatus();

        // welcome resource? redirect to containing folder
        if (isWelcomeResource(request)) {
            redirect(basePath(request), baseRequest, response);
        }
        // HTML resource suffix on resource name? Strip resource name's suffix
        else if (isHtmlResource(request)) {
            redirect(stripSuffix(request), baseRequest, response);
        }
        // Process request
        else {
            final String method = request.getMethod();

            if (HttpMethod.GET.is(method)) {
                // Set frame options to deny re-framing from other origin than this server.
                response.setHeader(X_FRAME_HEADER, SAME_ORIGIN_FRAME);
            }

            // The finally block fixes the content type and the handled flag even when the parent
            // throws.
            try {
                super.handle(target, baseRequest, request, response);
            }
            finally {
                // check and fix content type
                checkContentTypeAdded(baseRequest, response);

                // check request handled
                checkRequestHandled(baseRequest, initialStatus);
            }
        }
    }

    private void checkContentTypeAdded(final HttpServletRequest request,
        final HttpServletResponse response) {
        // A path without an extension gives nothing to infer a type from, so text/html is set.
        // This is skipped when a type is already set or the status carries no body.
        final String contentType = response.getContentType();
        if (contentType == null && hasResponseBody(response)
            && (isWelcomeResource(request) || hasNoSuffix(request))) {
            response.setContentType(HTML_CONTENT_TYPE);
        }
    }

    /**
     * Requested resource has no suffix
     * 
     * @param request
     * @return has the request a resource without a suffix
     */
    private boolean hasNoSuffix(final HttpServletRequest request) {
        // A path with no file name, such as "/", counts as having no suffix. Only the last segment
        // is checked.
        final Path path = Paths.get(pathInContext(request));
        final Path lastSegment = path.getFileName();
        if (lastSegment == null) {
            return true;
        }

        final String text = lastSegment.toString();
        final int lastPeriod = text.lastIndexOf('.');
        if (lastPeriod == -1) {
            return true;
        }

        return false;
    }

    /**
     * Given response status, determine if HTTP response has a content body.
     *
     * @param response
     * @return {@code true} if response is expected to have a body, otherwise {@code false}
     */
    private boolean hasResponseBody(final HttpServletResponse response) {
        final int statusCode = response.getStatus();
        // These statuses are sent without a body, so no content type is added for them.
        switch (statusCode) {
        case 204: // NO CONTENT
        case 301: // MOVED PERMANENTLY
        case 302: // FOUND
        case 303: // SEE OTHER
        case 304: // NOT MODIFIED
        case 307: // TEMPORARY REDIRECT
            return false;
        }
        return true;
    }

    /**
     * Check request has been handled and set response handled if so.
     * 
     * @param baseRequest
     * @param preRequestStatus
     */
    void checkRequestHandled(final Request baseRequest, final int preRequestStatus) {
        // If the parent changed the status, e.g. to an error, but did not mark the request
        // handled, it is marked here so no other handler responds as well.
        if (!baseRequest.isHandled()) {
            final int postRequestStatus = baseRequest.getResponse().getStatus();
            if (postRequestStatus != preRequestStatus) {
                baseRequest.setHandled(true);
            }
        }
    }

    private void redirect(final String uri, final Request baseRequest,
        final HttpServletResponse response) throws IOException {
        // encodeRedirectURL may add a session id. Marking the request handled stops other handlers
        // from writing to the response.
        response.sendRedirect(response.encodeRedirectURL(uri));
        baseRequest.setHandled(true);
    }

    private String stripSuffix(final HttpServletRequest request) {
        final String path = pathInContext(request);
        return stripSuffix(path);
    }

    /**
     * Strips suffix from {@code path}, if it exists
     * 
     * @param path
     * @return {@code path} without suffix, or unchanged if it has no suffix
     */
    private String stripSuffix(final String path) {
        // Only the last period counts, e.g. "a.b.html" becomes "a.b".
        final int lastPeriod = path.lastIndexOf('.');
        if (lastPeriod == -1) {
            return path;
        }
        return path.substring(0, lastPeriod);
    }

    /**
     * Is resource named in {@code request} an HTML resource?
     * 
     * @param request
     * @return {@code true} if resource is an HTML resource
     * @throws MalformedURLException
     */
    private boolean isHtmlResource(final HttpServletRequest request) throws MalformedURLException {
        // A forward to a different path is not redirected, so a page forwarded to internally is
        // served as it is.
        final String forwardedRequest = isForwardedRequest(request);
        final String path = pathInContext(request);
        if (forwardedRequest != null && !forwardedRequest.equals(path)) {
            return false;
        }

        // is folder?
        final Resource existing = super.getResource(path);
        final boolean isFolder = existing != null && existing.isDirectory();
        if (isFolder) {
            return false;
        }

        // The match is case-sensitive, so ".HTML" is not treated as HTML.
        return hasSuffix(path, ".html", ".htm");
    }

    /**
     * Returns {@code true} if {@code path} has specified suffix.
     * 
     * @param path
     * @param suffixes
     * @return {@code true} if {@code path} has specified suffix
     */
    private boolean hasSuffix(final String path, final String... suffixes) {
        final int lastPeriod = path.lastIndexOf('.');
        if (lastPeriod == -1) {
            return false;
        }
        // The suffix includes the period, e.g. ".html".
        final String suffix = path.substring(lastPeriod);
        for (final String expected : suffixes) {
            if (expected.equals(suffix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Given path of request, return base path.
     * 
     * @param request
     * @return base path of URL
     */
    private String basePath(final HttpServletRequest request) {
        final String path = pathInContext(request);
        final int lastSlash = path.lastIndexOf('/');
        if (lastSlash == -1) {
            return path;
        }
        // Keeps the trailing slash: "/docs/index.html" gives "/docs/".
        return path.substring(0, lastSlash + 1);
    }

    /**
     * Is named resource a welcome file?
     * 
     * @param request
     * @return {@code true} if request path is a welcome file
     */
    private boolean isWelcomeResource(final HttpServletRequest request) {
        final String forwardedRequest = isForwardedRequest(request);
        final String path = pathInContext(request);
        if (forwardedRequest != null && !forwardedRequest.equals(path)) {
            return false;
        }

        // A welcome file matches both in full and without its extension, so "index.html" and
        // "index" both redirect.
        final String[] welcomeFiles = getWelcomeFiles();
        for (final String suffix : welcomeFiles) {
            if (path.endsWith("/" + suffix)) {
                return true;
            }
            final String withoutExtension = stripSuffix(suffix);
            if ((path.endsWith("/" + withoutExtension))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is it a forwarded request? In this case this will be the original URI requested.
     * 
     * @param request
     * @return {@code null} if not a forwarded request otherwise original URI without context
     */
    private String isForwardedRequest(final HttpServletRequest request) {
        // The servlet container sets this attribute on a forward; it holds the URI that was
        // originally requested.
        final String forwarded =
            (String) request.getAttribute("javax.servlet.forward.request_uri");
        return forwarded;
    }

    /**
     * Returns {@link Resource} with the fully qualified path from {@code pathInContext}, or
     * {@code null} if not found.
     * 
     * @param pathInContext
     *            the relative path of the file to find in the context.
     * @return {@link Resource} for {@code pathInContext} or {@code null} if not found
     */
    @Override
    public Resource getResource(final String pathInContext) {
        Resource resource = super.getResource(pathInContext);

        // The suffix fallback is tried only when the parent returns a resource that does not
        // exist; a null result stays null.
        if (resource != null && !resource.exists()) {
            // Try with an HTML suffix
            final Resource withSuffix = getWithHtmlSuffix(pathInContext);
            if (withSuffix != null && withSuffix.exists()) {
                resource = withSuffix;
            }
        }

        return resource;
    }

    /**
     * Attempts to get a resource from a path in the context by appending ".html" or ".htm" to the
     * path if the path is not empty and doesn't end with "/".
     *
     * @param pathInContext
     *            the path to find a resource
     * @return {@link Resource} for {@code pathInContext} with suffix
     */
    private Resource getWithHtmlSuffix(final String pathInContext) {
        Resource withSuffix = null;

        // Empty paths and folder paths are skipped, so "/" never becomes "/.html". ".html" is
        // tried before ".htm".
        if (pathInContext != null && !pathInContext.isEmpty() && !pathInContext.endsWith("/")) {
            withSuffix = super.getResource(pathInContext + ".html");
            if (withSuffix == null || !withSuffix.exists()) {
                withSuffix = super.getResource(pathInContext + ".htm");
            }
        }
        return withSuffix;
    }

    /**
     * Inside an include, the included servlet path and path info are used, so the included
     * resource is resolved rather than the outer request's.
     */
    private String pathInContext(final HttpServletRequest request) {
        final Boolean included =
            request.getAttribute("javax.servlet.include.request_uri") != null;
        String servletPath;
        String pathInfo;
        if (included != null && included.booleanValue()) {
            servletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
            pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
            if (servletPath == null && pathInfo == null) {
                servletPath = request.getServletPath();
                pathInfo = request.getPathInfo();
            }
        }
        else {
            servletPath = request.getServletPath();
            pathInfo = request.getPathInfo();
        }

        final String pathInContext = URIUtil.addPaths(servletPath, pathInfo);
        return pathInContext;
    }

    private static final String HTML_CONTENT_TYPE = MimeTypes.Type.TEXT_HTML.asString();

    /**
     * SAMEORIGIN allows framing only by pages from the same origin.
     */
    public final static String X_FRAME_HEADER = "X-Frame-Options";// e.g. DENY
    public final static String SAME_ORIGIN_FRAME = "SAMEORIGIN";

}
