/*
 * Acts as the end link of a FilterChainElement chain: it hands the request and response to the
 * servlet, and before that logs the servlet class and the filtered request at finest level.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

class ServletChainElement implements FilterChain
{
    private final Log log;
    private final Servlet servlet;

    ServletChainElement(Log log, Servlet servlet)
    {
        this.log = log;
        this.servlet = servlet;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response)
            throws IOException, ServletException
    {
        log.finest("Invoking: " + servlet.getClass().getName());
        log.finest(" with filtered Request:\n" + request.toString());
        servlet.service(request, response);
    }
}
