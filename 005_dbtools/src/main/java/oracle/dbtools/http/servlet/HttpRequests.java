/*
 * Entry point for making and editing requests. modify wraps a servlet request in
 * HttpRequestComponents and returns its builder. The request methods create SyntheticRequest
 * objects from a base URI, a path, a body and header pairs. The single shared instance comes from
 * getInstance and passes response creation on to HttpResponses.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.ords.embed.http.RestDataServicesRequests;

public class HttpRequests implements RestDataServicesRequests {

    private final HttpResponses responses;

    private HttpRequests(final HttpResponses responses) {
        this.responses = responses;
    }

    /**
     * @return A version of the request that is guaranteed to include a trailing slash "/"
     */
    public HttpServletRequest addTrailingSlash(final HttpServletRequest request) {

        // Path info must not be null, since endsWith is called on it directly.
        final String pathInfo = request.getPathInfo();

        if (pathInfo.endsWith("/")) {
            return request;
        }

        // For example, path info '/a' gives a rebuilt request with '/a/', while '/a/' returns the
        // same request object.
        return modify(request)
                .pathInfo(pathInfo + "/")
                .build();
    }

    @SuppressWarnings("resource")
    @Override
    public ImmutableHttpServletRequest get(final URI base, final String path, final String... headerPairs) {
        // GET with an empty body and no servlet config.
        return request("GET", base, path, StreamCopy.emptyStream(), headerPairs);
    }

    public boolean isRead(final HttpServletRequest request) {
        final String method = request.getMethod();
        // Besides the methods HttpMethod.isRead accepts, ETAG in any case counts as a read.
        return HttpMethod.isRead(method) || "ETAG".equalsIgnoreCase(method);
    }

    @Override
    public HttpServletRequestBuilder modify(final HttpServletRequest request) {
        return HttpRequestComponents.from(request).modify();
    }

    @Override
    public HttpServletRequestBuilder modify(final ServletRequest request) {
        // The cast means a request that is not an HttpServletRequest fails with
        // ClassCastException.
        return modify((HttpServletRequest) request);
    }

    @Override
    public ImmutableHttpServletRequest request(final ServletConfig servletConfig, final String method,
            final URI base, final String path, final InputStream body, final String... headerPairs) {
        final SyntheticRequest request =
                new SyntheticRequest(servletConfig, method, base, path, body, headerPairs);
        return request;
    }

    public ServletConfig servletConfig(final String contextPath, final String... initParameters) {
        return new SyntheticServletConfig(contextPath, initParameters);
    }

    @Override
    public ImmutableHttpServletRequest request(final String method, final URI base, final String path,
            final InputStream body, final String... headerPairs) {
        final SyntheticRequest request =
                new SyntheticRequest(method, base, path, body, headerPairs);
        return request;
    }

    @Override
    public ImmutableHttpServletRequest request(final String method, final URI base, final String path,
            final String body, final String... headerPairs) {
        try {
            // The string is turned into a stream; an IOException from that step is rethrown
            // unchecked through UnrecoverableException.
            return request(method, base, path, StreamCopy.toInputStream(body), headerPairs);
        } catch (final IOException e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    @Override
    public SyntheticHttpResponse response(final HttpServletRequest request) {
        return responses.response(request);
    }

    public static HttpRequests getInstance() {
        return INSTANCE;
    }

    /**
     * Built once at class load with the shared HttpResponses instance.
     */
    private static final HttpRequests INSTANCE =
            new HttpRequests(HttpResponses.getInstance());
}
