package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether a request belongs to a URL mapping (by host and/or base path) and rewrites the
 * request so that the mapped base path becomes part of its context path.
 */
public interface RequestMapper extends Comparable<RequestMapper> {

    /**
     * Builder for {@code RequestMapper}.
     */
    interface Builder {

        Builder basePath(String basePath);

        RequestMapper build();

        Builder host(String host);

        Builder plsqlGateway();

    }

    /**
     * Passes the {@link #modified(HttpServletRequest) modified} request on to {@code chain}.
     */
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    boolean matches(ServletRequest request);

    HttpServletRequest modified(HttpServletRequest request);

    Builder modify();

}
