/*
 * Tests AccessTokensFactory lifetimes and token kinds, then the token endpoint's check that the
 * client owns the approval. The factory tests turn TimeDuration settings into lifetimes in seconds
 * and check what each kind of token set holds. The endpoint tests build OAuthTokenEndpoint from
 * proxy fakes whose named methods return fixed values, and whose approval belongs to client 1. A
 * POST for each grant must return a bearer token for client 1 and fail with INVALID_GRANT for
 * client 2.
 */
package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Token lifetimes from the OAuth settings, what each kind of token set holds, and the token
 * endpoint trading a code or refresh token only for the client whose approval holds it.
 */
class AccessTokensFactoryTest {

    @Test
    void withoutARefreshLifetimeRefreshLastsADayPerHourAndACodeFiveMinutes() {
        // The access lifetime is one hour and no refresh lifetime is given.
        AccessTokensFactory factory = new AccessTokensFactory(new TimeDuration(1, TimeUnit.HOURS), null);
        AccessTokens tokens = factory.accessAndRefreshTokens();
        assertEquals(3600, tokens.accessDurationInSeconds());
        // With no refresh lifetime, refresh lasts 86400 seconds, 24 times the 3600-second access
        // lifetime.
        assertEquals(86400, tokens.refreshDurationInSeconds());
        assertNotEquals(tokens.accessToken(), tokens.refreshToken());
        // An authorization code lasts 300 seconds, which does not depend on the hour of access.
        assertEquals(300, factory.authorizationCode().authCodeDurationInSeconds());
    }

    @Test
    void aSetRefreshLifetimeIsTakenAsIs() {
        // 10 minutes gives 600 seconds and 2 hours gives 7200, with no scaling of the refresh
        // lifetime.
        AccessTokensFactory factory = new AccessTokensFactory(new TimeDuration(10, TimeUnit.MINUTES), new TimeDuration(2, TimeUnit.HOURS));
        assertEquals(600, factory.accessAndRefreshTokens().accessDurationInSeconds());
        assertEquals(7200, factory.accessAndRefreshTokens().refreshDurationInSeconds());
    }

    @Test
    void anImplicitTokenHasNoRefreshAndACodeNoAccessToken() {
        AccessTokensFactory factory = new AccessTokensFactory(new TimeDuration(1, TimeUnit.HOURS), null);
        AccessTokens implicit = factory.accessTokenOnly();
        assertTrue(implicit.isIndirectToken());
        assertFalse(implicit.hasRefreshToken());
        // An access-only token reports a refresh lifetime of 0.
        assertEquals(0, implicit.refreshDurationInSeconds());
        AccessTokens code = factory.authorizationCode();
        assertTrue(code.isAuthorizationCode());
        // An authorization code has no access token yet.
        assertNull(code.accessToken());
        assertFalse(code.isIndirectToken());
    }

    @Test
    void aCodeOrRefreshTokenIsTradedOnlyByTheClientOfItsApproval() throws Exception {
        // Each entry is a grant type and the name of the parameter that carries the value, joined
        // by &.
        for (String grant : new String[] { "authorization_code&code", "refresh_token&refresh_token" }) {
            StringWriter body = new StringWriter();
            // getWriter writes into body, and the same response is reused for the call that is
            // refused.
            HttpServletResponse response = fake(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(body)));
            endpoint(1).doPost(request(grant), response);
            assertTrue(body.toString().contains("\"token_type\":\"bearer\""), body.toString());
            // Client 2 does not own the approval, so the grant is refused; the supplier shows the
            // first body if the check fails.
            OAuthException refused = assertThrows(OAuthException.class, () -> endpoint(2).doPost(request(grant), response), body::toString);
            assertEquals(OAuthException.Error.INVALID_GRANT, refused.error());
        }
    }

    /** The token endpoint for the authenticated client of database id {@code clientId}; the token's approval is of client 1. */
    static OAuthTokenEndpoint endpoint(int clientId) {
        OAuthClient client = new OAuthClient();
        client.dbId = BigDecimal.valueOf(clientId);
        OAuthApproval approval = new OAuthApproval(OAuthProviderImpl.Status.APPROVED, BigDecimal.TEN, "owner", BigDecimal.ONE);
        // The fake provider answers three lookups: the client, a session with its approval for any
        // token, and the new user session id 10.
        OAuthProvider provider = fake(OAuthProvider.class, Map.of("getClientFromIdentifier", client, "sessionAndApprovalByToken",
                Pair.pair(new Session(BigDecimal.ONE, "owner"), approval), "createUserSession", BigDecimal.TEN));
        // The two null arguments and the empty fakes of Log and RoleBasedPrincipals are all the
        // endpoint gets beyond the provider and factory.
        return new OAuthTokenEndpoint(fake(Log.class, Map.of()), null, null, fake(RoleBasedPrincipals.class, Map.of()),
                new AccessTokensFactory(new TimeDuration(1, TimeUnit.HOURS), null), provider);
    }

    static HttpServletRequest request(String grant) {
        // For authorization_code&code, the text grant_type=authorization_code&code=abc splits into
        // grant_type, authorization_code, code and abc, which become two parameters.
        String[] fields = ("grant_type=" + grant + "=abc").split("[=&]");
        return fake(HttpServletRequest.class, Map.of("getParameterMap", Map.of(fields[0], new String[] { fields[1] }, fields[2],
                new String[] { fields[3] })));
    }

    /** An instance of the interface whose named methods answer as given; the others answer null or false. */
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // Answers are looked up by method name alone, so overloads of one name share an answer;
        // methods not named return false if they return boolean and null otherwise.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> answers.getOrDefault(method.getName(), method.getReturnType() == boolean.class ? false : null)));
    }
}
