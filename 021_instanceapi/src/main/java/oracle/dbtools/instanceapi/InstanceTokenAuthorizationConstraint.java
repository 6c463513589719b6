/*
 * Authorizes instance API requests by comparing a request header with a token read from an
 * environment variable when the constraint is constructed. The names of the header and of the
 * variable come from injected named settings. request() must bind the current request before
 * authorized() runs, and with no request bound, access is denied. A matching header grants access
 * only when the token is at least MINIMUM_TOKEN_VALUE_LENGTH (16) bytes long, and no
 * authentication challenges are offered.
 */
package oracle.dbtools.instanceapi;

import java.security.MessageDigest;
import java.security.Principal;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.environment.EnvironmentVariables;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Instance token authorisation using specified header in HTTP requests
 */

@Provides(InstanceTokenAuthorizationConstraint.class)
public class InstanceTokenAuthorizationConstraint implements AuthorizationConstraint
{
    @Inject
    InstanceTokenAuthorizationConstraint(final Log log,
                                         final EnvironmentVariables envVars,
                                         @Named(InstanceAPIConstants.HEADER_NAME) final String headerName,
                                         @Named(InstanceAPIConstants.TOKEN_NAME ) final String tokenName  )
    {
         // An unset variable is stored as a zero-length array, and String.getBytes() encodes with
         // the platform default charset, the same encoding applied to the header below.
         environmentVariableValue = envVars.getenv(tokenName) == null ? "".getBytes() : envVars.getenv(tokenName).getBytes();
         this.headerName = headerName;
         this.log = log;
    }

    @Override
    public boolean authorized(final Principal principal)
    {
        // A constraint with no request bound never authorizes.
        if (request != null)
        {
            if (request.getHeader(headerName) != null)
            {
                // MessageDigest.isEqual is true only when both arrays have the same length and
                // contents.
                if (MessageDigest.isEqual(environmentVariableValue, request.getHeader(headerName).getBytes()))
                {
                    // The length check runs after the match, so a token shorter than the minimum
                    // never authorizes, even when the header matches it: a matched 12-byte token
                    // logs a severe message and returns false.
                    if (environmentVariableValue.length >= InstanceAPIConstants.MINIMUM_TOKEN_VALUE_LENGTH)
                    {
                        return true;
                    }
                    else
                    {
                        log.severe("Authorisation token value specified for ORDS does not meet minimum length requirement. Minimum length: " + InstanceAPIConstants.MINIMUM_TOKEN_VALUE_LENGTH);
                    }
                }
                else
                {
                    log.fine("Request header " + headerName + " does not contain value that matches the Environment Variable token.");
                }
            }
            else
            {
                log.fine("Request does not contain header " + headerName);
            }
        }
        return false;
    }

    @Override
    public AuthenticationChallenge[] challenges()
    {
        // An empty array: the client is offered no authentication challenge.
        final AuthenticationChallenge[] challenges = new AuthenticationChallenge[0];
        return challenges;
    }

    /**
     * Two constraints are equal when token bytes and header name match; the request is compared
     * only when this instance has one bound.
     */
    @Override
    public boolean equals(final AuthorizationConstraint constraint)
    {
        if (!(constraint instanceof InstanceTokenAuthorizationConstraint))
        {
            return false;
        }

        final InstanceTokenAuthorizationConstraint other = (InstanceTokenAuthorizationConstraint) constraint;

        if (!Arrays.equals(environmentVariableValue, other.environmentVariableValue))
        {
            return false;
        }

        if (!headerName.equals(other.headerName))
        {
            return false;
        }

        if (request != null && !request.equals(other.request))
        {
            return false;
        }

        return true;
    }

    @Override
    public String name()
    {
        return "instance-authorisation-token";
    }

    /**
     * Binds the request whose header authorized() checks and returns this instance, so callers can
     * hand it on straight away.
     */
    public InstanceTokenAuthorizationConstraint request(final HttpServletRequest request)
    {
        this.request = request;
        return this;
    }

    private final String headerName;

    // stored as bytes so authorized can be implemented as a constant time operation
    private final byte[] environmentVariableValue;

    /**
     * Null until request() is called, and replaced by each later call.
     */
    private HttpServletRequest request;

    private final Log log;
}
