/*
 * Moves an APEX session id supplied as the _apex_session request parameter into the Apex-Session
 * header before the rest of the filter chain runs. Requests without the parameter pass through
 * untouched. Otherwise a modified copy is built through HttpRequests and the parameter is removed
 * from it. The header is added only when the request lacks one, so an existing Apex-Session header
 * always takes precedence over the parameter.
 */
package oracle.dbtools.rt.authentication.apex;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * This filter checks to see if the current request is using the
 * {@value #APEX_SESSION_QUERY_PARAM} query parameter to set a session id on the
 * request rather than using the Apex-Session header. If so, it removes the
 * query parameter and sets the Apex-Session header.
 */
@Provides
@Priority(
		value = 2147483642,
		ring = 0)
public class ApexSessionQueryRewriteFilter extends HttpFilter {

	@Inject
	ApexSessionQueryRewriteFilter(final Log log,
								  final HttpRequests requests) {
		this.log = log;
		this.requests = requests;
	}

    @Override
    protected void doFilter(final HttpServletRequest request,
                            final HttpServletResponse response,
                            final FilterChain chain) throws
            IOException,
            ServletException {
        // getParameter returns null only when the parameter is absent, so an empty value still
        // takes the rewrite branch.
        final String apexSessionQueryParam = request.getParameter(APEX_SESSION_QUERY_PARAM);
        if (apexSessionQueryParam == null) {
            chain.doFilter(request, response);
        } else {
            final boolean hasExistingApexSessionHeader = request.getHeader(CustomHttpHeader.APEX_SESSION.text()) != null;
            // The parameter is removed in both branches, so downstream code never sees it
            // whichever source ends up supplying the session.
            final HttpServletRequestBuilder modified = this.requests.modify(request)
                    .removeParameter(APEX_SESSION_QUERY_PARAM);
            if (hasExistingApexSessionHeader) {
                this.log.fine("Request contains both _apex_session query parameter and Apex-Session header, discarding _apex_session parameter, using existing Apex-Session header");
            } else {
                this.log.finest("Stripping _apex_session header and replacing with Apex-Session header");
                modified.addHeaders(CustomHttpHeader.APEX_SESSION.text(), apexSessionQueryParam);
            }
            // The built copy, not the original request, is passed on, so later filters see the
            // rewritten parameters and header.
            final ImmutableHttpServletRequest req = modified.build();
            chain.doFilter(req, response);
        }
    }

	private final Log log;

	private final HttpRequests requests;

	/**
	 * Package-visible constant that the class Javadoc also references through its value tag.
	 */
	static final String APEX_SESSION_QUERY_PARAM = "_apex_session";
}
