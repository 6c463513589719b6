package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Provides the implementation of an {@link ServletResponseException} which handles an
 * HTTP unauthorized error (401), e.g.
 * 
 * <pre>
 *   <code>
 *   401 Unauthorized
 *   WWW-Authenticate: Basic realm="Access to the staff area", charset="UTF-8"
 *   </code>
 * </pre>
 */
public class UnauthorizedException extends ServletResponseException
{
    /**
     * Constructor which accepts an array of reasons.
     * 
     * @param cause the cause.
     * 
     * @param challenges the authentication challenges, the challenges may
     *            be {@literal null} or empty.
     * 
     * @param reasons the reasons, the reasons may be {@literal null} or empty.
     */
    public UnauthorizedException(Throwable cause,
                                 AuthenticationChallenge[] challenges,
                                 Reason... reasons)
    {
        // Array reasons are wrapped as an iterable so both constructors share one path.
        this(cause, challenges, Iterables.iterable(reasons));
    }

    /**
     * Constructor which accepts an iterable of reasons (which is potentially more
     * efficient than an array of reasons).
     * 
     * @param cause the cause.
     * 
     * @param challenges the authentication challenges, the challenges may
     *            be {@literal null} or empty.
     * 
     * @param reasons the reasons, the reasons may be {@literal null} or empty.
     */
    public UnauthorizedException(Throwable cause,
                                 AuthenticationChallenge[] challenges,
                                 Iterable<Reason> reasons)
    {
        // The status is always 401 and the error is classed as a user error, whatever the cause.
        super(401, USER_ERROR, cause, reasons);

        // The array is stored as given, so later changes by the caller show up in the headers.
        this.challenges = challenges;
    }

    /**
     * Accept the servlet request and response.
     */
    @Override
    public boolean service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        // The casts assume an HTTP request and response; any other servlet type throws
        // ClassCastException.
        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse resp = (HttpServletResponse) response;
        // The locale preference lets each challenge render its text in the client's language.
        final LocalePreference localePreference = LocalePreferences.INSTANCE.preference(req);

        // A null or empty array adds no WWW-Authenticate header, and the 401 body is still
        // written.
        if (!NullOrEmpty.nullOrEmpty(challenges)) {
            for (AuthenticationChallenge challenge : challenges) {
                final String text = challenge.toString(localePreference);
                // addHeader rather than setHeader, so each challenge becomes its own
                // WWW-Authenticate header, in array order.
                resp.addHeader(HttpHeader.WWW_AUTHENTICATE.text(), text);
            }
        }

        // The headers must be added before the parent writes the response, because headers cannot
        // change once the response is committed.
        return super.service(request, response);
    }

    /**
     * Provides access to the challenges.
     * 
     * @return the challenges.
     */
    protected AuthenticationChallenge[] challenges()
    {
        return challenges;
    }

    private final AuthenticationChallenge[] challenges;
    private static final long serialVersionUID = -2831003863946413982L;
}
