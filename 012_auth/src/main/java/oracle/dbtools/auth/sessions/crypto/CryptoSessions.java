/*
 * Creates session tokens whose text is a crypto message holding the session kind, creation time,
 * duration, principal names, an optional CSRF value and an optional identity domain, and turns
 * such text back into sessions. create takes its timing from the SecurityTokens provider and packs
 * everything into a message from CryptoMessages. validate decodes that message, checks that its
 * kind matches the requested one, lets the caller's validator judge the rebuilt token, and then
 * rebuilds the principal and session. validate reads everything it needs from the token text
 * itself.
 */
package oracle.dbtools.auth.sessions.crypto;

import java.security.Principal;

import javax.inject.Inject;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.HasSecurityTokens;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityToken.Kind;
import oracle.dbtools.auth.sessions.SecurityTokenValidator;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.SessionDataAccess;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The class that returns (and manipulates) the session associated with a
 * request with authentication and authorisation identifiers supplied in the
 * request.
 */
@Provides
public class CryptoSessions implements SessionDataAccess {
    
    /**
     * Builds the message in create and decodes it in validate, so both sides rely on the same
     * message format.
     */
    private final CryptoMessages crypto;
    /**
     * Builds the principal that validate rebuilds from the stored names.
     */
    private final RoleBasedPrincipals principals;
    /**
     * Supplies creation time and duration for new tokens; create keeps only their timing and kind,
     * not their text.
     */
    private final SecurityTokens tokens;
    
    /**
     * Payload keys shared by create and validate; renaming one leaves tokens made before the
     * change without that entry.
     */
    public static final String CREATED = "c";
    public static final String CSRF = "s";
    public static final String DURATION = "d";
    private static final String IDENTITY_DOMAIN = "id";
    private static final String IDENTITY_SERVICE = "is";
    /**
	 * Structure: <code>principal, [role]</code> - the first of which is the user
	 * name; optionally, one or more roles.
	 */    
    public static final String PRINCIPALS = "p";
    
    /** The type of session, tied with the type of the token used to start it; enforce parity. */
    private static final String TYPE = "t";
    
    @Inject
	CryptoSessions(CryptoMessages crypto, SecurityTokens tokens, RoleBasedPrincipals principals) {
		this.crypto = crypto;
		this.tokens = tokens;
		this.principals = principals;
	}
    
	@Override
	public SecurityToken create(Kind sessionKind, IdentityDomain identityDomain, Iterable<Principal> principals, TimeDuration duration) {
    	// A fresh token set is made on each call; with NodeSecurityTokens a null duration falls
    	// back to the configured per-kind lifetime.
    	final HasSecurityTokens tokens = this.tokens.tokens(duration);
    	SecurityToken token = null;
    	switch (sessionKind) {
    	case FIRST_PARTY:
    		token = tokens.firstPartyToken();
    		break;
    	case THIRD_PARTY:
    		token = tokens.thirdPartyToken();
    		break;
    	// Any other kind, such as REFRESH, is rejected, so sessions start only from first- or
    	// third-party tokens.
    	default:
    		throw new IllegalArgumentException(sessionKind.toString());
    	}
    	CryptoMessage.Builder msg = this.crypto.builder()
    			.add(TYPE, sessionKind.name())
    			.add(CREATED, PrimitiveTypes.string(token.created()))
                .add(DURATION, PrimitiveTypes.string(token.duration()));
    	// Only first-party sessions get a random CSRF value, and validate reads it back only for
    	// that kind.
    	if (SecurityToken.Kind.FIRST_PARTY.equals(sessionKind)) {
    		final String csrfToken = Identifiers.randomIdentifier();
    		msg.add(CSRF, csrfToken);
    	}
    	// Order matters: validate reads the first name as the user and the rest as roles, so the
    	// user principal must come first.
    	for (Principal principal : principals) {
			msg.add(PRINCIPALS, principal.getName());			
		}
    	// Domain and service are written only when a domain is present; otherwise validate passes
    	// nulls to IdentityDomain.identityDomain.
    	if (identityDomain.hasIdentityDomain()) {
    		msg.add(IDENTITY_DOMAIN, identityDomain.domain());
    		msg.add(IDENTITY_SERVICE, identityDomain.service());
    	}
		return new CryptoToken(token.kind(), msg.build(), token.created(), token.duration());
    }
	
	@Override
	public Session validate(Kind tokenKind, CharSequence accessToken, SecurityTokenValidator validator) {
		Session session = null;
		// Text that decodes to null yields a null session.
		final CryptoMessage msg = crypto.decode(accessToken.toString());
		if (null != msg) {
			final MultiAssociativeArray<String, String> payload = msg.payload();
			// Enum valueOf throws if the type entry is missing or names no Kind.
			final Kind kind = Kind.valueOf(payload.get(TYPE));
			// Kind parity: a first-party token offered where a third-party one is expected, or the
			// reverse, yields no session.
			if (tokenKind == kind) {
				final long created = PrimitiveTypes.valueOf(payload.get(CREATED), Long.class);
				final long duration = PrimitiveTypes.valueOf(payload.get(DURATION), Long.class);
				// The validator judges a token rebuilt from the decoded message, with the creation
				// time and duration stored at create time.
				if (validator.isValid(new CryptoToken(kind, msg, created, duration))) {
					final Iterable<String> names = payload.values(PRINCIPALS);
					// A token carrying no principal names yields no session.
					if (null != names) {
						// For names u1, r1, r2, the user is u1 and the roles are r1 and r2.
						final String user = Iterables.first(names);
						final Iterable<String> roles = Iterables.subsequent(names);
						final IdentityDomain identityDomain = IdentityDomain.identityDomain(payload.get(IDENTITY_DOMAIN), payload.get(IDENTITY_SERVICE));
						final RoleBasedPrincipal principal = this.principals.builder(user)
								.add(roles)
								.identityDomain(identityDomain)
								.build();
						String csrfToken = null;
						if (SecurityToken.Kind.FIRST_PARTY == tokenKind) {
							csrfToken = payload.get(CSRF);
						}
						session = new CryptoSession(csrfToken, principal);
					}
				}
			}
		}
		return session;
	}
}
