/*
 * Serves as the base for filters that act on response headers at commit time, not while the
 * request runs. The final doFilter registers the filter as a listener on the response and only
 * then delegates to the subclass's HTTP doFilter. Subclasses override onCommitHeaders, whose
 * default returns the headers unchanged.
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

import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.ServletResponseListener;
import oracle.dbtools.http.servlet.ServletResponseState;

public abstract class HttpResponseFilter implements Filter, ServletResponseListener
{
    public void destroy()
    {
    }

    @Override
    public final void doFilter(final ServletRequest request,
            ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // Registration comes first, so the listener is in place before anything downstream can
        // commit the response.
        register(response, this);
        doFilter((HttpServletRequest) request, (HttpServletResponse) response,
                chain);
    }

    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public EntityHeaders onCommitHeaders(HttpServletRequest request,
            EntityHeaders headers)
    {
        return headers;
    }

    protected abstract void doFilter(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    /**
     * The response must implement ServletResponseState. Any other response gets an
     * IllegalArgumentException with no message.
     */
    private void register(ServletResponse response,
            ServletResponseListener listener)
    {
        if (response instanceof ServletResponseState)
        {
            ((ServletResponseState) response).addListener(listener);
        } else
        {
            throw new IllegalArgumentException();
        }
    }
}
