/*
 * Rewrites a Location header into an absolute URI just before the response headers are committed.
 * The base class registers this filter as a response listener, and doFilter then passes the
 * request straight down the chain. When the headers commit, onCommitHeaders resolves the Location
 * value against the current request and swaps in the resolved value only if it differs. The
 * headers, whether changed or not, always continue through the base implementation.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.ABSOLUTE_LOCATION_HANDLING)
public class AbsoluteLocationFilter extends HttpResponseFilter
{

    @Override
    public EntityHeaders onCommitHeaders(HttpServletRequest request,
            EntityHeaders headers)
    {
        EntityHeader location = headers.header(HttpHeader.LOCATION);
        if (null != location)
        {
            UriRequest uri = UriRequest.uriRequest(request);
            String existingLocation = location.value();
            // When resolution leaves the value unchanged, the original headers object goes on as
            // is, and no rebuilt copy is made.
            String absLocation = uri.resolveLocation(existingLocation);
            if (!existingLocation.equals(absLocation))
            {
                EntityHeaders resolved = headers.modify()
                        .set(HttpHeader.LOCATION, absLocation).build();
                return super.onCommitHeaders(request, resolved);
            }
        }
        return super.onCommitHeaders(request, headers);
    }

    @Override
    protected void doFilter(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // There is no request-side work here; all of this filter's effect happens in
        // onCommitHeaders.
        chain.doFilter(request, response);
    }
}
