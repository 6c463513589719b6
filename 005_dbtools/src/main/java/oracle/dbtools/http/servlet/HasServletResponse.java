package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Similar in nature to {@link DispatchableServlet}, but used to implement
 * a servlet-like interface that does not rely on a preceding dispatch (scoring)
 * phase.
 */
public interface HasServletResponse
{
    /**
     * Service the given {@link ServletRequest}, writing any response to the
     * provided {@link ServletResponse}. The response should be committed if
     * the request is handled/serviced.
     * 
     * @param request A {@link ServletRequest}.
     * @param response A {@link ServletResponse}.
     * @return If the request can and has been serviced.
     */
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
