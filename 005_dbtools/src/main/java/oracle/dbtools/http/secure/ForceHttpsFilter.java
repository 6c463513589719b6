/*
 * Servlet filter that presents requests to the rest of the chain as HTTPS when HTTPS is forced by
 * configuration, or when a configured header carries an expected value. A request that needs HTTPS
 * and is not on the standard HTTPS port is rebuilt with scheme https and port -1 before being
 * passed on. Every other request passes through unchanged. The two settings exclude each other: if
 * both are set, the header check is ignored with a warning. The header name and value are parsed
 * once, in the constructor, from text of the form 'name: value'.
 */
package oracle.dbtools.http.secure;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides @Priority(ring= 0, value=Integer.MAX_VALUE)
public class ForceHttpsFilter extends HttpFilter
{
    private final boolean forceHttps;
    /**
     * Both stay null unless a header check is configured and forceHTTPS is off.
     */
    private String httpsHeaderName;
    private String httpsHeaderValue;
    private final HttpRequests requests;

    @Inject
    ForceHttpsFilter(Log log
    		, HttpRequests requests
    		, @Named("security.forceHTTPS") boolean forceHttps
    		, @Optional @Named("security.httpsHeaderCheck") String httpsHeaderCheck)
    {
        this.requests = requests;
        this.forceHttps = forceHttps;
        if (!NullOrEmpty.nullOrEmpty(httpsHeaderCheck)) {
            if (forceHttps) {
                log.warning("security.forceHTTPS is enabled, and security.httpsHeaderCheck is also enabled, this is not permitted. security.httpsHeaderCheck value will  be ignored, please fix your configuration.");
                httpsHeaderName = null;
                httpsHeaderValue = null;
            } else {
                // Text without a usable colon parses to a pair of nulls, which leaves the check
                // inactive even though the info line below is still logged.
                Pair<String, String> parsed = parseHttpsHeaderCheck(httpsHeaderCheck);
                httpsHeaderName = parsed.first();
                httpsHeaderValue = parsed.second();
                
                log.info("Requests containing the header: <" + httpsHeaderName + ": " + httpsHeaderValue + "> will be treated as HTTPS requests");
            }
        }
    }
	
	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
	{
	    HttpServletRequest req = request;        
        
        // The rebuilt request replaces the original only for the downstream chain; the response
        // object is passed on as received.
        if (requiresHttps(request) && !usingStandardHTTPSPort(request))
            req = requests.modify(request).scheme(HTTPS).port(-1).build();
		
	    chain.doFilter(req, response);
	}

    private boolean requiresHttps(HttpServletRequest req)
    {
        if (forceHttps)
            return true;
        
        // The header check is active only when both name and value are non-empty. A value that
        // trims to empty therefore disables it.
        if (!NullOrEmpty.nullOrEmpty(httpsHeaderName) && !NullOrEmpty.nullOrEmpty(httpsHeaderValue))
        {
            String expectedValue = httpsHeaderValue;
            
            String actualValue = req.getHeader(httpsHeaderName);
            
            // An absent or empty header means not HTTPS. Otherwise the trimmed header value must
            // equal the expected value exactly, including case.
            if (!NullOrEmpty.nullOrEmpty(actualValue))
                return expectedValue.equals(actualValue.trim());
        }
        
        return false;
    }
    
    /**
     * Port 443 counts as standard, and so does port -1 on a request the container already reports
     * as secure. The && binds tighter than ||.
     */
    private boolean usingStandardHTTPSPort(HttpServletRequest request) {
        return 
            request.getServerPort() == 443 ||
            request.getServerPort() == -1 && request.isSecure();
    }

    /**
     * Splits at the first colon and trims both sides. For example, 'X-Proto: https' gives name
     * X-Proto and value https. A missing colon, or a colon as the last character, returns the
     * shared pair of nulls.
     */
    private static Pair<String, String> parseHttpsHeaderCheck(String text)
    {
        Pair<String, String> result = NO_HTTPS_HEADER_CHECK;
        
        if (!NullOrEmpty.nullOrEmpty(text))
        {
            int colon = text.indexOf(":");
            if (colon != -1 && colon < text.length() - 1)
            {
                String name = text.substring(0, colon).trim();
                String value = text.substring(colon + 1).trim();
                
                return Pair.pair(name, value);
            }
        }
        
        return result;
    }
    
    private static final Pair<String, String> NO_HTTPS_HEADER_CHECK = Pair.pair(null, null);
    private static final String HTTPS = "https";
}
