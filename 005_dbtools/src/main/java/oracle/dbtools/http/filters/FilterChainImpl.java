/*
 * Runs an ordered iterable of filters and then invokes the servlet. A single instance is passed as
 * the chain to every filter. Each doFilter call advances a shared iterator, so a filter that calls
 * chain.doFilter hands control to the next filter, and the servlet runs once the filters are
 * exhausted. The position field counts the filters already consumed, so that duplicate can build
 * an independent chain that resumes at the same point.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

public final class FilterChainImpl implements FilterChain
{
    private final Iterable<Filter> filters;
    /**
     * This iterator is mutable state shared by every call, so a second doFilter on the same
     * instance moves on to the following filter and does not repeat one.
     */
    private final transient Iterator<Filter> iter;
    private final Log log;
    private final Servlet servlet;
    private int position;
    
    FilterChainImpl(Log log, Iterable<Filter> filters, Servlet servlet){
        this(log, filters, servlet, 0);
    }
    
    private FilterChainImpl(Log log, Iterable<Filter> filters, Servlet servlet, int position){
        this.log = log;
        this.filters = filters;
        this.position = position;
        final Iterator<Filter> iter = filters.iterator();
        // Skips the filters already consumed. For example, a position of 2 gives a chain whose
        // next doFilter applies the third filter. The iterable must yield the same order on each
        // iteration.
        for(int i = 0; i < position; i++){
            iter.next();
        }
        this.iter = iter;
        this.servlet = servlet;
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response)
            throws IOException, ServletException
    {
        if(iter.hasNext()){
            final Filter next = iter.next();
            position++;
            if(log.isLoggable(Log.FINEST))
                log.finest("Applying filter: " + next.getClass().getName());
            next.doFilter(request, response, this);
        }else{
            if(log.isLoggable(Log.FINER)){
                log.finer("Invoking: " + servlet.getClass().getName()
                        + " with request:\n");
                log.finer(request.toString());
            }
            servlet.service(request, response);
        }
    }
    
    /**
     * Returns a fresh chain at the current position, so invoking the copy does not advance this
     * instance's iterator.
     */
    public FilterChainImpl duplicate(){
        return new FilterChainImpl(this.log, this.filters, this.servlet, this.position);
    }
}
