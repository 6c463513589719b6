package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * {@link RequestMapper} matching on a {@link Route}: a set of host names (any host when empty),
 * a base path (any path when {@code null}) and whether the target is the PL/SQL gateway.
 */
public class RequestMapperImpl implements RequestMapper {

    /**
     * What a mapper matches.
     */
    public static final class Route {

        private Route(final SortedSet<String> hosts, final String basePath, final boolean plsqlGateway) {
            this.hosts = Collections.unmodifiableSortedSet(hosts);
            this.basePath = basePath;
            this.plsqlGateway = plsqlGateway;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Route)) {
                return false;
            }
            final Route other = (Route) obj;
            return hosts.equals(other.hosts) && Objects.equals(basePath, other.basePath)
                    && plsqlGateway == other.plsqlGateway;
        }

        @Override
        public int hashCode() {
            return Objects.hash(hosts, basePath, plsqlGateway);
        }

        @Override
        public String toString() {
            return "hosts=" + hosts + ", basePath=" + basePath + ", plsqlGateway=" + plsqlGateway;
        }

        /** Higher for narrower routes: a host counts more than a base path. */
        private int specificity() {
            return (hosts.isEmpty() ? 0 : 2) + (basePath == null ? 0 : 1);
        }

        private final SortedSet<String> hosts;
        private final String basePath;
        private final boolean plsqlGateway;
    }

    /**
     * Matches every request.
     */
    public static final Route ANY_ROUTE = new Route(new TreeSet<String>(), null, false);

    public RequestMapperImpl(final Route route) {
        this.route = Objects.requireNonNull(route);
    }

    /**
     * Narrower mappers sort first, so they are tried before wider ones.
     */
    @Override
    public int compareTo(final RequestMapper o) {
        if (!(o instanceof RequestMapperImpl)) {
            return -1;
        }
        final Route other = ((RequestMapperImpl) o).route;
        final int diff = other.specificity() - route.specificity();
        return diff != 0 ? diff : route.toString().compareTo(other.toString());
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        final ServletRequest modified =
                request instanceof HttpServletRequest ? modified((HttpServletRequest) request) : request;
        chain.doFilter(modified, response);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof RequestMapperImpl && obj.getClass() == getClass()
                && route.equals(((RequestMapperImpl) obj).route);
    }

    @Override
    public int hashCode() {
        return route.hashCode();
    }

    @Override
    public boolean matches(final ServletRequest request) {
        if (!route.hosts.isEmpty()) {
            final String host = request.getServerName();
            if (host == null || !route.hosts.contains(host.toLowerCase())) {
                return false;
            }
        }
        if (route.basePath != null) {
            if (!(request instanceof HttpServletRequest)) {
                return false;
            }
            final String first = RequestPathSegments.firstSegment((HttpServletRequest) request);
            return route.basePath.equalsIgnoreCase(first);
        }
        return true;
    }

    /**
     * With a base path, moves the first path segment into the context path; otherwise the request
     * is returned as is.
     */
    @Override
    public HttpServletRequest modified(final HttpServletRequest request) {
        if (route.basePath == null) {
            return request;
        }
        final String segment = RequestPathSegments.firstSegment(request);
        if (segment == null || !route.basePath.equalsIgnoreCase(segment)) {
            return request;
        }
        return new BasePathRequest(request, segment);
    }

    @Override
    public RequestMapper.Builder modify() {
        return new Builder(route);
    }

    @Override
    public String toString() {
        return "RequestMapper [" + route + "]";
    }

    private final Route route;

    private static final class Builder implements RequestMapper.Builder {

        private Builder(final Route route) {
            hosts = new TreeSet<String>(route.hosts);
            basePath = route.basePath;
            plsqlGateway = route.plsqlGateway;
        }

        @Override
        public RequestMapper.Builder basePath(final String basePath) {
            this.basePath = basePath;
            return this;
        }

        @Override
        public RequestMapper build() {
            return new RequestMapperImpl(new Route(hosts, basePath, plsqlGateway));
        }

        @Override
        public RequestMapper.Builder host(final String host) {
            hosts.add(host.toLowerCase());
            return this;
        }

        @Override
        public RequestMapper.Builder plsqlGateway() {
            plsqlGateway = true;
            return this;
        }

        private final SortedSet<String> hosts;
        private String basePath;
        private boolean plsqlGateway;
    }

    /**
     * The request seen below the mapped base path: the segment joins the context path and leaves
     * the servlet path and path info.
     */
    private static final class BasePathRequest extends HttpServletRequestWrapper {

        private BasePathRequest(final HttpServletRequest request, final String segment) {
            super(request);
            final String context = request.getContextPath();
            contextPath = (context == null ? "" : context) + "/" + segment;
            final String servletPath = request.getServletPath();
            final String pathInfo = request.getPathInfo();
            String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
            final String prefix = "/" + segment;
            if (path.regionMatches(true, 0, prefix, 0, prefix.length())) {
                path = path.substring(prefix.length());
            }
            this.pathInfo = path.isEmpty() ? null : path;
        }

        @Override
        public String getContextPath() {
            return contextPath;
        }

        @Override
        public String getPathInfo() {
            return pathInfo;
        }

        @Override
        public String getServletPath() {
            return "";
        }

        /**
         * The request's URI, on which routes are matched, with the segment moved into its context
         * path too.
         */
        @Override
        public Object getAttribute(final String name) {
            final Object value = super.getAttribute(name);
            if (UriRequest.URI_REQUEST_ATTRIBUTE.equals(name) && value instanceof UriRequest) {
                final UriRequest uri = (UriRequest) value;
                return uri.modify().contextPath(contextPath).path(uri.getRawPath()).build();
            }
            return value;
        }

        private final String contextPath;
        private final String pathInfo;
    }

}
