/*
 * Derives request-line parts from the servlet request: host lowercased, method uppercased,
 * protocol unchanged, and a target joining URI and query, so /a/b with query x=1 gives /a/b?x=1
 * and no query gives /a/b.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.http.RequestLine;

public interface HttpServletRequestLine extends HttpServletRequest, RequestLine {
    @Override
    default String host() {
        return getServerName().toLowerCase();
    }

    @Override
    default String method() {
        return getMethod().toUpperCase();
    }

    @Override
    default String requestTarget() {
        StringBuilder b = new StringBuilder(256);
        b.append(getRequestURI());
        String query = getQueryString();
        if (query != null) {
            b.append('?');
            b.append(query);
        }
        return b.toString();
    }

    @Override
    default String version() {
        return getProtocol();
    }
}
