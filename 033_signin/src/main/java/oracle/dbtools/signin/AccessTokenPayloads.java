/*
 * Turns a data source identifier, a principal with its roles, a redirect path, a creation time and
 * a lifetime into a prefixed token string through CryptoMessages, and turns such a string back
 * into an AccessTokenPayload. tokenPayload writes each field into a CryptoMessage builder under a
 * short key. decode reverses that and rejects strings without the prefix, strings that
 * CryptoMessages cannot decode, and tokens whose creation time plus duration is not after the
 * clock's current time. Both directions share the key constants at the bottom, so they must stay
 * in step.
 */
package oracle.dbtools.signin;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.crypto.CryptoMessagesProvider;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
class AccessTokenPayloads {
    /**
     * Builds a CryptoMessagesProvider from the given keys, for callers such as GenerateAccessToken
     * that have schema keys but no injected CryptoMessages.
     */
    AccessTokenPayloads(Log log, TimingClock clock, CryptoKeys keys, RoleBasedPrincipals principals,
            TimeDuration tokenLifetime){
        this(clock,new CryptoMessagesProvider(log,keys),principals,tokenLifetime);
    }

    @Inject
    AccessTokenPayloads(TimingClock clock, 
            CryptoMessages crypto, RoleBasedPrincipals principals,
            @Named("security.generate.token.lifetime") TimeDuration tokenLifetime) {
        this.clock = clock;
        this.crypto = crypto;
        this.principals = principals;
        this.tokenLifetime = tokenLifetime;
    }
    
    TimeDuration tokenLifeTime() {
        return tokenLifetime;
    }

    /**
     * Every verification failure ends in AccessTokenVerificationException, which answers with
     * status 401 by default.
     */
    AccessTokenPayload decode(String text) throws AccessTokenVerificationException {
        if (text.startsWith(ACCESS_TOKEN_PREFIX)) {
            String cipherText = text.substring(ACCESS_TOKEN_PREFIX.length());
            CryptoMessage decoded = crypto.decode(cipherText);
            if (decoded == null) {
                throw new AccessTokenVerificationException();
            }
            MultiAssociativeArray<String,String> values = decoded.payload();

            // Expiry uses the lifetime stored in the token, not this instance's setting: created
            // 1000 with duration 60000 ms expires at 61000, and a clock reading of 61000 or more
            // is rejected.
            long created = PrimitiveTypes.valueOf(values.get(CREATED), Long.class);
            long duration = TimeDuration.parse(values.get(DURATION)).toMillis();
            long now = clock.now();
            long expired = created + duration;
            if(expired <= now) {
                throw new AccessTokenVerificationException();
            }
            // The PRINCIPAL key holds several values: the first is the user name and the rest are
            // its roles, in the order tokenPayload wrote them.
            Iterable<String> principals = values.values(PRINCIPAL);
            String user = Iterables.first(principals);
            Iterable<String> roles = Iterables.subsequent(principals);
            RoleBasedPrincipal principal = this.principals.builder(user).add(roles).build();
            DataSourceIdentifier id = DataSourceIdentifier.parse(values.get(DATABASE_ID));
            String redirectPath = values.get(REDIRECT_PATH);
            
            AccessTokenPayload payload = new AccessTokenPayload(id, principal, redirectPath);
            return payload;
        }
        throw new AccessTokenVerificationException();
    }

    String tokenPayload(AccessTokenPayload payload) {
        CryptoMessage.Builder token = this.crypto.builder();
        
        token.add(DATABASE_ID, payload.id.toString());
        token.add(PRINCIPAL, payload.principal.getName());
        // Roles follow the user name under the same key, so a principal without roles yields a
        // single PRINCIPAL value.
        if(payload.principal instanceof HasRolesPrincipal) {            
            for(String role : ((HasRolesPrincipal)payload.principal).roles() ) {
                token.add(PRINCIPAL, role);                                
            }
        }
        token.add(REDIRECT_PATH,payload.redirectPath);
        long now = clock.now();
        // The creation time and the configured lifetime travel inside the token, so decode can
        // check expiry without knowing this instance's settings.
        token.add(CREATED, PrimitiveTypes.string(now));
        token.add(DURATION, PrimitiveTypes.string(tokenLifetime));
        
        // The prefix lets decode reject strings that are not access tokens before it tries crypto
        // decoding.
        return ACCESS_TOKEN_PREFIX + token.build().toString();
    }

    private final String ACCESS_TOKEN_PREFIX="@";
    private final TimeDuration tokenLifetime;
    
    private final TimingClock clock;
    private final CryptoMessages crypto;
    private final RoleBasedPrincipals principals;
    
    private static final String CREATED = "c";
    private static final String DATABASE_ID ="db";
    private static final String DURATION = "d";
    private static final String PRINCIPAL = "p";
    private static final String REDIRECT_PATH ="r";
}
