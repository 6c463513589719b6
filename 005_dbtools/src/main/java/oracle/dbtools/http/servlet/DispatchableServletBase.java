/*
 * Base for dispatchable servlets. It takes the request helpers and the authorization lookup from
 * the shared dependency bundle, and turns a scored dispatch into the ordinary two-argument service
 * call with the score dropped.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

public abstract class DispatchableServletBase extends HttpServletBase implements DispatchableServlet
{
    protected final HttpRequests requests;
    private final RequestAuthorization auth;

    protected DispatchableServletBase(DispatchableServletDependencies deps)
    {
        this.requests = deps.requests();
        this.auth = deps.auth();
    }

    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException
    {
        // The constraint from request authorization wins. The parent class is consulted only when
        // that lookup returns null.
        AuthorizationConstraint constraint = auth.authorizationConstraint(request);

        if (constraint == null)
            constraint = super.getConstraint(request);

        return constraint;
    }

    /**
     * Final, so subclasses handle every dispatched request through the two-argument service and
     * never see the score.
     */
    @Override
    public final void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        service(request, response);
    }

    private static final long serialVersionUID = -3098815937592897548L;
}
