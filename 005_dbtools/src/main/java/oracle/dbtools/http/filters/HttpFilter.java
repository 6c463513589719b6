/*
 * Serves as the base for filters that deal only in HTTP. The final Servlet-level doFilter casts
 * the request and response to their HTTP types and delegates to the abstract HTTP doFilter, so a
 * non-HTTP pair fails with ClassCastException. The init and destroy methods do nothing. Helpers
 * reach the request's service scope and attach or look up a per-request Log under a
 * package-derived attribute.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An HTTP specific short circuiting Servlet Filter.  See the Servlet Filter
 * specification for details.
 *
 */
public abstract class HttpFilter implements Filter
{
    /**
     * The attribute key is the package name followed by ".log".
     */
    private static final String REQUEST_LOG_ATTRIBUTE = HttpFilter.class
            .getPackage().getName() + ".log";
    
    private static final ServletRequests SERVLET_REQUESTS = ServletRequests
            .getInstance();

    public void destroy()
    {
    }

    @Override
    public final void doFilter(final ServletRequest request,
            ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        doFilter((HttpServletRequest) request, (HttpServletResponse) response,
                chain);
    }

    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    protected abstract void doFilter(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    protected final Services requestScope(final ServletRequest request){
        return SERVLET_REQUESTS.services(request);
    }
    
    /**
     * Prefers a Log attached by the two-argument overload, and otherwise acquires one from the
     * request's service scope.
     */
    protected  Log requestLog(final ServletRequest request){
        final Log log = (Log)request.getAttribute(REQUEST_LOG_ATTRIBUTE);
        if(log == null)
            return SERVLET_REQUESTS.services(request).acquire(Log.class);
        return log;
    }
    
    /**
     * Does not change the given request. It returns the request built by HttpRequests with the log
     * attribute added, so the caller must pass that returned request down the chain for
     * requestLog(request) to find the log. Requests that are not ImmutableHttpServletRequest get
     * an IllegalArgumentException.
     */
    protected HttpServletRequest requestLog(final ServletRequest request, final Log log){
        if(request instanceof ImmutableHttpServletRequest){
            return HttpRequests.getInstance().modify(request)
                    .addAttribute(REQUEST_LOG_ATTRIBUTE, log)
                    .build();
        }else throw new IllegalArgumentException("request must be modifable");
    }
}
