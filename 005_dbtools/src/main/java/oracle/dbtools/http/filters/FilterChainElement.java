/*
 * Forms one link of a linked filter chain. Each element pairs a filter with the chain that follows
 * it, so doFilter runs that filter and hands it the next link, and the filter continues the chain
 * by calling the next link.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

class FilterChainElement implements FilterChain
{
    private final Log log;
    private final Filter filter;
    private final FilterChain next;

    public FilterChainElement(Log log, Filter filter, FilterChain next)
    {
        this.log = log;
        this.filter = filter;
        this.next = next;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response)
            throws IOException, ServletException
    {
        log.finest("applying filter: " + filter.getClass().getName());
        filter.doFilter(request, response, next);
    }

}
