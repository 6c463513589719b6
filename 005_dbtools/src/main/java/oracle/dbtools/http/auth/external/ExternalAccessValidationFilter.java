package oracle.dbtools.http.auth.external;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.RemoteValidationException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A filter which is only active when {@code security.externalAccessValidatedHeader} is set.
 */
@Provides
@Priority(ring = 0, value = 2147483645)
public class ExternalAccessValidationFilter extends HttpFilter implements Filter {
    /**
     * Null means the setting is absent; the filter then lets every request through unchecked.
     */
    private final String accessValidatedHeader;
    private final Log log;

    /**
     * Set up this filter.
     * @param log the logger
     * @param accessValidatedHeader the header which will be set to true if requests have been
     * validated
     */
    @Inject
    public ExternalAccessValidationFilter(Log log, @Optional @Named("security.externalAccessValidatedHeader") String accessValidatedHeader) {
      this.log = log;
      this.accessValidatedHeader = accessValidatedHeader;
    }
    
    /**
     * Called by the servlet container to indicate to a filter that a request is being 
     * handled.
     * <p>
     * Validates that an external access header is set to true.
     * <p>
     * Fails with a remote validation error if the access header is not valid, else passes
     * the request and response on to further filters.
     * 
     * @param request the request object.
     * @param response the response object.
     * @param chain allows the filter to pass on the request and response to further
     * filters.
     * @throws IOException
     * @throws ServletException
     */
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = request;
    
        // An unset header name disables the check entirely, so requests pass without any header
        // being read.
        if (accessValidatedHeader != null) {
            String accessValidatedValue = request.getHeader(accessValidatedHeader);

            // An empty or missing value is only logged here; the rejection below still happens
            // because it parses to false.
            if (NullOrEmpty.nullOrEmpty(accessValidatedValue)) {
                log.warning("Can not find a value for " + accessValidatedHeader + " header in the http request."
                        + " This is a required header and MUST be provided by jetty AclFilter which gets the value from broker."
                        + " Please check the broker and jetty logs.");
            }

            // Only a case-insensitive "true" passes; "yes", "1" or a missing header all give
            // false.
            boolean accessValidated = Boolean.parseBoolean(accessValidatedValue);
            
            if (!accessValidated) {
                // Thrown before the chain runs, so no later filter or resource sees an unvalidated
                // request.
                throw new RemoteValidationException();
            }
        }
      
        chain.doFilter(req, response);
    }
}
