/*
 * Authenticates a request from the Apex-Session header, whose value holds an application id and a
 * session id as comma-separated segments. verify(CallbackHandler) gathers the header value, the
 * servlet request and the identity domain through callbacks. It then builds OWA headers from the
 * request and delegates to the private verify, which runs a prepared APEX authentication call and
 * returns that call's result unchanged. Each path that cannot verify yields an unknown result:
 * APEX authentication unavailable, a header with fewer than two segments, session id "0", or a
 * SQLException.
 */
package oracle.dbtools.rt.authentication.apex;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAHeaders;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * {@link Authenticator} for APEX sessions.
 * <p>
 * If APEX authentication is available, it is used to verify the
 * APEX session given in the Apex-Session header, obtaining the user.
 * Otherwise the result is unknown.
 */
@Provides
public class ApexSessionVerifier extends SessionAuthenticatorBase implements Authenticator {

    @Inject
    ApexSessionVerifier(final Log log,
                        @Optional @Named(value = "apex") SchemaIdentifier apexWorkspaceId,
                        ApexAuthentication apexAuth) {
        this.log = log;
        this.apexWorkspaceId = apexWorkspaceId;
        this.apexAuth = apexAuth;
    }

    @Override
    protected AuthenticationResult verify(final CallbackHandler callbackHandler) {
        if (this.apexAuth.isAvailable()) {
            final HeaderCallback sessionHeader = new HeaderCallback(CustomHttpHeader.APEX_SESSION);
            final HttpServletRequestCallback requestCallback = new HttpServletRequestCallback();
            final IdentityDomainCallback domainCallback = new IdentityDomainCallback();
            // One handler call fills all three callbacks, so their getters are only read after it
            // returns.
            super.callback(callbackHandler, new Callback[]{sessionHeader, requestCallback, domainCallback});
            final String explicit = sessionHeader.getValue();
            final HttpServletRequest request = requestCallback.getRequest();
            final IdentityDomain identityDomain = domainCallback.getIdentityDomain();
            // The OWA headers are built before the header value is checked, so they are computed
            // even for requests that end with an unknown result.
            final OWA.Headers headers = getHeaders(request);
            
            String[] segments = EMPTY;
            if(!NullOrEmpty.nullOrEmpty(explicit)){
                // When the value splits into at least two segments, the first is taken as the
                // application id and the second as the session id; any further segments are
                // ignored.
                segments = Text.commaDelimited(explicit); 
            	if(!NullOrEmpty.nullOrEmpty(segments) && segments.length > 1){
            		final String applicationId = segments[0];
                    final String sessionId = segments[1];
                    try {
                        return verify(applicationId,
                    			sessionId,
                    			headers,
                    			identityDomain);
                    } catch (final SQLException e) {
                        // A database error is logged at fine level and falls through to the
                        // unknown result instead of propagating to the caller.
                        this.log.fine(e);
                    }
            	} 
            }
        }
        return AuthenticationResult.unknown();
    }

    /**
     * Wraps the servlet request into OWA headers scoped to the APEX workspace schema, passing null
     * as the second OWAHeaders argument.
     */
    private OWA.Headers getHeaders(final HttpServletRequest request) {
        final OWAHeaders owaHeaders = new OWAHeaders(this.apexWorkspaceId.schema(), null);
        final OWA.Headers headers = owaHeaders.getHeaders(request);
        return headers;
    }
    
    /**
     * Verifies the identifiers associated with APEX session header.
     * Obtains an unknown result if the session identifier is "0".
     * 
     * @param applicationId APEX application id
     * @param sessionId APEX session id
     * @param headers request headers passed to APEX
     * @param identityDomain identity domain of the request
     * 
     * @return authentication result
     * @throws SQLException in case of an error while communication with database
     */
    private AuthenticationResult verify(final String applicationId,
    									final String sessionId,
    									final OWA.Headers headers,
    									final IdentityDomain identityDomain) throws SQLException {
        if ("0".equals(sessionId)) {
            // session id "0" is never verified
            return AuthenticationResult.unknown();
        }
        
        final StringBuilder trace = new StringBuilder();
        OWA.trace(trace, headers);
        
        // Positions 1 to 5 bind header names, header values, header count, application id and
        // session id in that order, which must match the placeholders in VERIFY_STMT.
        // Try-with-resources closes the call whether call() returns or throws.
        try(final ApexAuthentication.ApexAuthenticationCall stmt = this.apexAuth.prepare(VERIFY_STMT,
                									6,
                									identityDomain);) {
            stmt.set(1, headers.getNames());
            stmt.set(2, headers.getValues());
            stmt.set(3, headers.getSize());
            stmt.set(4, applicationId);
            stmt.set(5, sessionId);
            return stmt.call();
        }
    }


    /**
     * Shared zero-length array used as the default segments value.
     */
    private static final String[] EMPTY = new String[0];

    private final ApexAuthentication apexAuth;

    private final SchemaIdentifier apexWorkspaceId;

    private final Log log;

    /**
     * SQL text loaded once, at class initialisation, from a resource stored beside this class.
     */
    private static final String VERIFY_STMT
            = Text.load(ApexSessionVerifier.class,
                        "apex_session_verify.sql");
}
