/*
 * Builds RS256 tokens by hand with a fresh RSA key pair and runs them through the exchange
 * authenticator at a fixed clock, checking signature, issue time, expiry, database identity and
 * roles. It also creates access tokens with given keys and a given creation time, then decodes
 * them with payload helpers whose clock can be moved, so lifetime checks land on exact
 * milliseconds.
 */
package oracle.dbtools.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipalsProvider;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.roles.IdentityRoleMappings;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The tokens that start a sign-in session: the signed token of {@code sign-in/exchange} (its
 * signature, times and claims, as {@link SignInExchangeTokenAuthenticator} checks them) and the
 * access token of {@code sign-in/token} with its lifetime ({@link AccessTokenPayloads}).
 */
public class SignInTokensTest {

    /**
     * Methods returning boolean answer false and every other call null, so nothing is logged.
     */
    static final Log LOG = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    static final RoleBasedPrincipalsProvider PRINCIPALS = new RoleBasedPrincipalsProvider(new IdentityRoleMappings());
    /**
     * Fixed epoch seconds; the exchange clock sits here and tokens place their issue time relative
     * to it.
     */
    static final long NOW = 1_800_000_000L;

    /** A token signed with the private key, its claims {@code NOW} replaced by the time now. */
    public static String signed(KeyPair keys, String claims, long now) throws Exception {
        // Header, claims and signature are URL-safe base64 without padding, joined by dots in JWT
        // form.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // Every NOW in the claims becomes the given time, which can differ from the constant to
        // make a token older.
        String content = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.replace("NOW", Long.toString(now)).getBytes(StandardCharsets.UTF_8));
        // SHA256withRSA is the algorithm the RS256 header names, signed over the header and claims
        // text.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return content + "." + base64.encodeToString(signature.sign());
    }

    public static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair, made fresh on each call.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** An access token for the user and its roles, made with the keys of the crypto settings. */
    public static String accessToken(String encryptionKey, String macKey, long created, String user, String... roles) {
        // The clock returns the creation time, and the lifetime is ten minutes.
        AccessTokenPayloads payloads = new AccessTokenPayloads(LOG, () -> Instant.ofEpochMilli(created),
                CryptoKeys.builder().encryptionKey(encryptionKey).macKey(macKey).build(), PRINCIPALS, new TimeDuration(10, TimeUnit.MINUTES));
        // The payload names data source hr, the user with its roles, and the redirect path _/sql.
        return payloads.tokenPayload(new AccessTokenPayload(DataSourceIdentifier.builder("hr").build(), PRINCIPALS.builder(user).add(roles).build(), "_/sql"));
    }

    static AuthenticationResult exchange(KeyPair keys, String identity, String token) throws Exception {
        // The public key is passed as standard base64 of its encoded form, tokens may be at most
        // 10 seconds old, the clock is fixed at NOW, and the identity JSON names the database and
        // tenant.
        SignInExchangeTokenAuthenticator authenticator = new SignInExchangeTokenAuthenticator(
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), new TimeDuration(10, TimeUnit.SECONDS), PRINCIPALS, LOG,
                Clock.fixed(Instant.ofEpochSecond(NOW), ZoneOffset.UTC), new CloudIdentity(identity, LOG));
        return authenticator.verify(token);
    }

    @Test
    void anExchangeTokenIsSignedRecentUnexpiredAndForThisDatabaseWithTheConsoleRole() throws Exception {
        KeyPair keys = keys();
        String identity = "{\"DATABASE_NAME\":\"DB1\",\"TENANT_OCID\":\"t1\"}";
        // %d fills exp and %s the role name, while iat stays NOW for signed to fill.
        String claims = "{\"sub\":\"ocid1.user.oc1..alice\",\"iat\":NOW,\"exp\":%d,\"database_name\":\"DB1\",\"tenant_name\":\"t1\",\"roles\":[{\"name\":\"%s\"}]}";
        // Issued 5 seconds before the clock and expiring 60 seconds after, so within both limits.
        AuthenticationResult valid = exchange(keys, identity, signed(keys, String.format(claims, NOW + 60, "CONSOLE_ADMIN"), NOW - 5));
        RoleBasedPrincipal principal = PRINCIPALS.principal(valid);
        assertEquals("alice", principal.getName(), "an OCID subject is shortened");
        assertEquals("[SQL Developer, SODA Developer, SQL Administrator]", ((HasRolesPrincipal) principal).roles().toString());

        assertFalse(exchange(keys, identity, signed(keys, String.format(claims, NOW + 60, "OTHER"), NOW)).isValid(), "no console role");
        assertFalse(exchange(keys, "{}", signed(keys, String.format(claims, NOW + 60, "CONSOLE_ADMIN"), NOW)).isValid(), "another database");
        // An exp equal to the clock already counts as expired.
        assertFalse(exchange(keys, identity, signed(keys, String.format(claims, NOW, "CONSOLE_ADMIN"), NOW - 5)).isValid(), "expired");
        // Issued exactly 10 seconds before the clock, at the age limit, is refused, while 5
        // seconds passed above.
        assertFalse(exchange(keys, identity, signed(keys, String.format(claims, NOW + 60, "CONSOLE_ADMIN"), NOW - 10)).isValid(), "too old");
        assertFalse(exchange(keys, identity, signed(keys, String.format(claims, NOW + 60, "CONSOLE_ADMIN").replace("\"iat\":NOW,", ""), NOW)).isValid(),
                "no issue time to tell its age");
        assertFalse(exchange(keys, "{}", signed(keys, "{\"sub\":\"SSO\",\"iat\":NOW,\"roles\":[\"CONSOLE_ADMIN\"]}", NOW)).isValid(),
                "SSO names its cloud user");
        // A token signed with one key and checked against another throws instead of returning an
        // invalid result.
        assertThrows(BadTokenExchangeRequestException.class,
                () -> exchange(keys(), identity, signed(keys, String.format(claims, NOW + 60, "CONSOLE_ADMIN"), NOW)), "another key");
    }

    @Test
    void anAccessTokenLastsItsLifetimeFromItsCreationAndOnlyWithTheServersKeys() throws Exception {
        // A 16-byte encryption key and a 64-byte MAC key, both in URL-safe base64.
        String encryption = Base64.getUrlEncoder().encodeToString(new byte[16]);
        String mac = Base64.getUrlEncoder().encodeToString(new byte[64]);
        String token = accessToken(encryption, mac, 1_000, "alice", "SQL Developer");
        CryptoKeys keys = CryptoKeys.builder().encryptionKey(encryption).macKey(mac).build();
        // Created at 1000 ms with a lifetime of 600 000 ms, so 600 999 is the last accepted
        // millisecond.
        long[] now = { 1_000 + 600_000 - 1 };
        // The decoding side is set to one minute, yet the token is still accepted nearly ten
        // minutes on, so the lifetime comes from the token.
        AccessTokenPayloads payloads = new AccessTokenPayloads(LOG, () -> Instant.ofEpochMilli(now[0]), keys, PRINCIPALS, TimeDuration.parse("1m"));
        AccessTokenPayload payload = payloads.decode(token);
        assertEquals("alice[SQL Developer]", payload.principal.toString());
        assertEquals("_/sql", payload.redirectPath);

        // One millisecond later the token is refused.
        now[0]++;
        assertThrows(AccessTokenVerificationException.class, () -> payloads.decode(token), "its own ten minutes are over");
        // Dropping only the first character is enough to make the token fail.
        assertThrows(AccessTokenVerificationException.class, () -> payloads.decode(token.substring(1)), "no @");
        // Keys built without the encryption and MAC keys above, and a clock of 2000 ms well within
        // the lifetime, so the failure comes from the keys.
        AccessTokenPayloads others = new AccessTokenPayloads(LOG, () -> Instant.ofEpochMilli(2_000), CryptoKeys.builder().build(), PRINCIPALS,
                TimeDuration.parse("1m"));
        assertThrows(AccessTokenVerificationException.class, () -> others.decode(token), "other keys");
    }
}
