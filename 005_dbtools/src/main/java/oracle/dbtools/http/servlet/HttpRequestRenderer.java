/*
 * Formats a servlet request as readable text: attributes between markers, a request line, a Host
 * line, one line per header value and the principal. The two shared instances differ only in the
 * path of the request line. decorated() shows the context path in brackets followed by raw path
 * info, while instance() shows the raw URI path. All URI parts come from
 * UriRequest.uriRequest(request).
 */
package oracle.dbtools.http.servlet;

import java.net.URI;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestRenderer {

    private final boolean decorateContextPath;

    private HttpRequestRenderer(final boolean decorateContextPath) {
        this.decorateContextPath = decorateContextPath;
    }

    public String render(final HttpServletRequest request) {

        final UriRequest uriRequest = UriRequest.uriRequest(request);

        final URI uri = uriRequest.getURI();

        final StringBuilder b = new StringBuilder();

        final Enumeration<String> attrs = request.getAttributeNames();
        // The attributes block is written only when there is at least one attribute.
        if (attrs.hasMoreElements()) {
            b.append("--Attributes--\n");
            while (attrs.hasMoreElements()) {
                final String key = attrs.nextElement();
                final Object value = request.getAttribute(key);
                b.append(key);
                b.append(" = ");
                b.append(value);
                b.append("\n");

            }
            b.append("--Attributes--\n");
        }

        b.append(request.getMethod());
        b.append(' ');
        // For example, context path '/ords' and path info '/x' are written as '[/ords]/x'.
        if (decorateContextPath) {
            b.append('[');
            b.append(uriRequest.getContextPath());
            b.append(']');
            b.append(uriRequest.getRawPathInfo());
        } else {
            b.append(uri.getRawPath());
        }

        // URI.getQuery returns the decoded query, unlike getRawPath used for the path.
        final String queryString = uri.getQuery();
        if (queryString != null) {
            b.append('?');
            b.append(queryString);
        }
        b.append(' ');
        b.append(request.getProtocol());
        b.append('\n');
        b.append("Host: ");
        b.append(uri.getHost());
        b.append('\n');

        final Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            final String name = headerNames.nextElement();
            final Enumeration<String> values = request.getHeaders(name);
            // One line per value, so a header with two values appears twice.
            while (values.hasMoreElements()) {
                final String value = values.nextElement();
                b.append(name);
                b.append(": ");
                b.append(value);
                b.append("\n");

            }

        }

        // A blank line ends the header block; the principal follows if present, then a second
        // blank line.
        b.append('\n');
        if (request.getUserPrincipal() != null) {
            b.append("Principal: ");
            b.append(request.getUserPrincipal());
            b.append('\n');
        }
        b.append('\n');

        return b.toString();
    }

    public static HttpRequestRenderer decorated() {
        return DECORATED_CONTEXT_PATH;
    }

    public static HttpRequestRenderer instance() {
        return VERBATIM;
    }

    private static final HttpRequestRenderer DECORATED_CONTEXT_PATH = new HttpRequestRenderer(
            true);

    private static final HttpRequestRenderer VERBATIM = new HttpRequestRenderer(
            false);
}
