package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Token lifetimes from the OAuth settings, and what each kind of token set holds.
 */
class AccessTokensFactoryTest {

    @Test
    void withoutARefreshLifetimeRefreshLastsADayPerHourAndACodeFiveMinutes() {
        // With no refresh lifetime set, the refresh token lasts a day for each hour of access. One
        // hour of access gives 24 × 3600 = 86400 s of refresh.
        AccessTokensFactory factory = new AccessTokensFactory(new TimeDuration(1, TimeUnit.HOURS), null);
        AccessTokens tokens = factory.accessAndRefreshTokens();
        assertEquals(3600, tokens.accessDurationInSeconds());
        assertEquals(86400, tokens.refreshDurationInSeconds());
        assertNotEquals(tokens.accessToken(), tokens.refreshToken());
        // The authorization code lasts 300 s, which is five minutes.
        assertEquals(300, factory.authorizationCode().authCodeDurationInSeconds());
    }

    @Test
    void aSetRefreshLifetimeIsTakenAsIs() {
        // Ten minutes is 600 s. A set refresh lifetime of two hours gives 7200 s and is not
        // derived from the access lifetime.
        AccessTokensFactory factory = new AccessTokensFactory(new TimeDuration(10, TimeUnit.MINUTES), new TimeDuration(2, TimeUnit.HOURS));
        assertEquals(600, factory.accessAndRefreshTokens().accessDurationInSeconds());
        assertEquals(7200, factory.accessAndRefreshTokens().refreshDurationInSeconds());
    }

    @Test
    void anImplicitTokenHasNoRefreshAndACodeNoAccessToken() {
        AccessTokensFactory factory = new AccessTokensFactory(new TimeDuration(1, TimeUnit.HOURS), null);
        // An access-only set is an indirect (implicit) token. It has no refresh token and its
        // refresh lifetime is 0.
        AccessTokens implicit = factory.accessTokenOnly();
        assertTrue(implicit.isIndirectToken());
        assertFalse(implicit.hasRefreshToken());
        assertEquals(0, implicit.refreshDurationInSeconds());
        // An authorization code carries no access token and is not an indirect token.
        AccessTokens code = factory.authorizationCode();
        assertTrue(code.isAuthorizationCode());
        assertNull(code.accessToken());
        assertFalse(code.isIndirectToken());
    }
}
