package oracle.dbtools.url.mapping;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * An URL mapping determines how the URL for a request is mapped to a resource.
 *
 */
public interface URLMapping extends Comparable<URLMapping> {

    /**
     * Shared ordering that places null first and otherwise orders by each mapping's RequestMapper.
     */
    static Comparator COMPARATOR = new Comparator();

    /**
     * Builder for {@code URLMapping}.
     */
    public interface Builder {

        URLMapping build();

        Builder mapper(RequestMapper mapper);

    }

    class Comparator implements java.util.Comparator<URLMapping> {

        @Override
        public int compare(final URLMapping o1, final URLMapping o2) {
            // Null sorts before any mapping; two nulls compare equal.
            if( o1 == null && o2 == null) {
                return 0;
            }
            if( o1 == null && o2 != null) {
                return -1;
            }
            if( o1 != null && o2 == null) {
                return 1;
            }
            // Ordering depends on the mappers alone, so two mappings with equal mappers compare as
            // 0.
            return o1.mapper().compareTo(o2.mapper());
        }

        private Comparator() {
            // singleton
        }
    }

    boolean isStale();

    @Override
    int compareTo(URLMapping other);

    /**
     * Executes the filter, calls the wrapped {@link #mapper() mapper} and {@code chain} to pass the request to the next
     * step in the chain.
     *
     * @param request
     *            the request or async request
     * @param response
     *            the response or async response
     * @param chain
     *            the chain to use
     * @throws IOException
     *             if an I/O error occurs during this filter's processing of the request
     * @throws ServletException
     *             if there's a servlet error
     */
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    RequestMapper mapper();

    Builder modify();

    URLMapping refresh();

    URLMapping resolve(final ServletRequest request) throws TargetNotAvailableException;

    @Override
    String toString();

}
