/*
 * Exchanges a bearer access token POSTed to sign-in/token for a regular first-party sign-in
 * session. The token is decoded into a payload, and a session is created for its principal.
 * SignInSessionAuthenticator attaches that session to the response, and the reply is JSON holding
 * the payload's redirect URL. The endpoint works only when token generation is enabled and a
 * database service name suffix is configured. Any HTTP servlet session left after the exchange is
 * invalidated.
 */
package oracle.dbtools.signin;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

@Provides
@Dispatches(@PathTemplate(value = SignInTokenEndpoint.SIGN_IN_TOKEN_PATH, methods = "POST"))
public class SignInTokenEndpoint extends HttpServlet {
    /**
     * This field attaches the newly created first-party session to the response.
     */
    private final SignInSessionAuthenticator cookies;
    private final String dbServiceNameSuffix;
    private final boolean enabled;
    private final IdentityDomain identityDomain;

    private final AccessTokenPayloads payloads;

    private final Sessions sessions;

    static final String SIGN_IN_TOKEN_PATH = "sign-in/token";

    /**
     * The prefix is lowercase because it is compared with the lowercased header, so "Bearer abc"
     * and "BEARER abc" both match.
     */
    private static final String BEARER_PREFIX = "bearer ";

    private static final long serialVersionUID = 5324561733282262407L;

    @Inject
    public SignInTokenEndpoint(
            AccessTokenPayloads payloads,
            IdentityDomain identityDomain,
            Sessions sessions,
            SignInSessionAuthenticator cookies,
            @Named("security.generate.token.enabled") boolean generateAccessTokenEnabled,
            @Optional @Named("db.serviceNameSuffix") String dbServiceNameSuffix) {
        super();

        this.payloads = payloads;
        this.identityDomain = identityDomain;
        this.sessions = sessions;
        this.cookies = cookies;
        // The suffix is optional and null when not configured, so a true flag with no suffix still
        // leaves the endpoint disabled.
        this.enabled = generateAccessTokenEnabled && dbServiceNameSuffix != null;
        this.dbServiceNameSuffix = dbServiceNameSuffix;
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServiceUnavailableException, AccessTokenVerificationException {
        // This check comes first, so nothing in the request is read while the feature is off.
        if (!enabled) {
            throw new ServiceUnavailableException();
        }

        String text = request.getHeader(HttpHeader.AUTHORIZATION.text());

        if (text != null
                && text.toLowerCase().startsWith(BEARER_PREFIX)) {
            // The seven prefix characters are removed and the rest trimmed, so "Bearer  abc "
            // yields "abc".
            String cipherText = text.substring(BEARER_PREFIX.length()).trim();
            AccessTokenPayload payload = payloads.decode(cipherText);

            // Create a regular SSO session
            AuthenticationResult result = AuthenticationResult.valid(payload.principal);
            // A null token stops the request before any cookie or JSON is written.
            SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, null);
            if (firstPartyToken == null) {
                throw new IllegalStateException();
            }
            // The finally block invalidates the HTTP session even when attaching the session or
            // writing the JSON fails.
            try {
                cookies.sessionCreated(request, response, firstPartyToken);
                SignInTokenResponse tokenResponse = new SignInTokenResponse(request, response);
                tokenResponse.write(payload);
            } finally {
                invalidateSession(request);
            }
        } else {
            // A missing Authorization header or a scheme other than bearer is rejected here.
            throw new AccessTokenVerificationException();
        }
    }

    /**
     * getSession(false) avoids creating a session only to invalidate it.
     */
    private void invalidateSession(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
