/*
 * Answers role membership questions by passing each role name straight to the wrapped servlet
 * request's isUserInRole.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;

public class HttpServletRequestRolesResolver implements RolesResolver {

    public HttpServletRequestRolesResolver(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }

    private final HttpServletRequest request;
}
