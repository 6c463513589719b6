/*
 * Holds the application-wide set of filters, ordered once, and runs each request through them
 * ahead of a servlet. The injected constructor merges plain Filter instances and HttpFilter
 * instances into one list and sorts it by the priority annotations on each filter's class. Each
 * filter() call then builds a new FilterChainImpl, because a chain keeps its own iterator
 * position.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.PriorityComparator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
public class Filters
{
    /**
     * Compares filters by their runtime classes, which is what PriorityComparator orders. A null
     * filter is passed to it as a null class.
     */
    private static class FilterComparator implements Comparator<Filter>
    {
        @Override
        public int compare(Filter o1, Filter o2)
        {
            final Class<?> c1 = o1 == null ? null : o1.getClass();
            final Class<?> c2 = o2 == null ? null : o2.getClass();
            return byPriority.compare(c1, c2);
        }

        private final PriorityComparator byPriority = new PriorityComparator();
    }

    private final List<Filter> filters;

    private final Log log;

    /**
     * Used when there are no separate HttpFilter instances to merge.
     */
    Filters(Log log, Iterable<Filter> filters)
    {
        this(log, filters, Iterables.empty());
    }

    @Inject
    Filters(Log log, Iterable<Filter> filters, Iterable<HttpFilter> httpFilters)
    {
        this.log = log;
        // Copying into a new list keeps the sorted order independent of the injected iterables.
        // Duplicates are kept, so a filter supplied in both iterables appears twice.
        final List<Filter> all = new ArrayList<>();
        for (final Filter filter : filters)
        {
            all.add(filter);
        }
        for (final Filter filter : httpFilters)
        {
            all.add(filter);
        }
        Collections.sort(all, new FilterComparator());
        this.filters = all;
    }

    public void filter(Servlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // A new chain is made per call, since sharing one would carry iterator position from one
        // request to the next.
        final FilterChain chain = new FilterChainImpl(log, this.filters, servlet);
        chain.doFilter(request, response);
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("Filters [filters=");
        builder.append(this.filters);
        builder.append("]");
        return builder.toString();
    }
}
