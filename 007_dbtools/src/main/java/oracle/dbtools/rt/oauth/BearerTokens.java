package oracle.dbtools.rt.oauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.challenges.ChallengesProvider;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * Bearer authenticator.
 * 
 * <p>
 * Authenticates requests carrying a "Bearer" token in the Authorization
 * header.
 * </p>
 * 
 */
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
@Service(priority = 3)
public class BearerTokens extends SessionAuthenticatorBase implements RealmAuthenticator {

	public AuthenticationResult verify(CallbackHandler callbackHandler) {
		HeaderCallback authorization = new HeaderCallback(HttpHeader.AUTHORIZATION.text());
		HeaderCallback apexPath = new HeaderCallback("X-APEX-PATH");
		CompoundPrincipalCallback principalCallback = new CompoundPrincipalCallback();
		IdentityDomainCallback identityDomainCallback = new IdentityDomainCallback();
		callback(callbackHandler, new Callback[] { authorization, apexPath, principalCallback, identityDomainCallback });
		// The X-APEX-PATH value is fetched but not used.
		apexPath.getValue();
		CompoundPrincipal principal = principalCallback.getPrincipal();
		IdentityDomain identityDomain = identityDomainCallback.getIdentityDomain();

		String value = authorization.getValue();
		if (value != null) {
			String token = bearerToken(value);
			if (token != null) {
				TenantIdentifier scopeId = ScopeAuthorizationPolicies.scope(callbackHandler);

				/*
				 * If there is no scope ID, then allow it.
				 */
				if (scopeId == null) {
					return AuthenticationResult.publicResource();
				}

				for (OAuthProvider oauth : ServiceLocator.acquireAll(OAuthProvider.class)) {
					try {
						BearerTokenVerification verification = oauth.validateBearerToken(principal, scopeId, token);

						// The first provider returning EXPIRED, INSUFFICENT_AUTHORITY or VALID
						// decides the result. Only UNKNOWN moves on to the next provider.
						switch (verification.status()) {
						case EXPIRED:
							return AuthenticationResult.invalid(INVALID_TOKEN);
						case INSUFFICENT_AUTHORITY:
							return AuthenticationResult.notAuthorized(INSUFFICIENT_SCOPE);
						case VALID:
							return AuthenticationResult.valid(verification.user()).identityDomain(identityDomain).build();
						default:
							continue;
						}
					} catch (WebException e) {
						// try the next provider only on a server error, otherwise exit at first failure
						if (HttpStatusCode.INTERNAL_SERVER_ERROR.equals(e.statusCode())) {
							continue;
						} else {
							throw e;
						}
					}
				}
				// The header held a bearer token but no provider recognised it, so it is rejected
				// as an invalid token rather than treated as unknown.
				return AuthenticationResult.invalid(INVALID_TOKEN);
			}
		}

		// No Authorization header, or a non-bearer scheme, leaves the decision to other
		// authenticators.
		return AuthenticationResult.unknown();
	}

	/**
	 * Extract the bearer token from the request
	 * 
	 * @param request
	 *            Request.
	 * @return Bearer token or null if not present.
	 */
	public static String bearerToken(RequestEntity request) {
		String bearerToken = null;
		EntityHeader authorization = request.headers().header(HttpHeader.AUTHORIZATION);
		if (authorization != null) {
			String value = authorization.value();
			bearerToken = bearerToken(value);
		}

		return bearerToken;
	}

	private static String bearerToken(String value) {
		String bearerToken = null;
		// The scheme match is case-insensitive, and the header must be longer than "Bearer". The
		// separator character after the scheme is skipped without being checked. For example,
		// "bearer  abc" gives "abc".
		if (value.length() > BEARER.length() && value.toLowerCase().startsWith(BEARER.toLowerCase())) {
			bearerToken = value.substring(BEARER.length() + 1).trim();
		}
		return bearerToken;
	}

	public static final String BEARER = "Bearer";

	private static final Challenges _CHALLENGES = new ChallengesProvider();
	private static final AuthenticationChallenge UNKNOWN = _CHALLENGES.builder(BEARER).build();

	/**
	 * The access token provided is expired, revoked, malformed, or invalid for
	 * other reasons. The resource SHOULD respond with the HTTP 401 (Unauthorized)
	 * status code. The client MAY request a new access token and retry the
	 * protected resource request.
	 */
	private static final String ERROR_INVALID_TOKEN = "invalid_token";
	/**
	 * The request requires higher privileges than provided by the access token. The
	 * resource server SHOULD respond with the HTTP 403 (Forbidden) status code and
	 * MAY include the "scope" attribute with the scope necessary to access the
	 * protected resource.
	 */
	private static final String ERROR_INSUFFICIENT_SCOPE = "insufficient_scope";

	private static final Translatable ERROR_INVALID_TOKEN_DESCRIPTION = new TranslatableMessage(
			ResourceTemplateMessages.class, "BearerTokens.0",
			"The provided token is expired, revoked, malformed, or invalid for other reasons");
	private static final Translatable ERROR_INSUFFICENT_SCOPE_DESCRIPTION = new TranslatableMessage(
			ResourceTemplateMessages.class, "BearerTokens.1",
			"The provided token is not authorized to access this resource");

	private static final AuthenticationChallenge INVALID_TOKEN = _CHALLENGES.builder(BEARER)
			.error(ERROR_INVALID_TOKEN, ERROR_INVALID_TOKEN_DESCRIPTION).build();
	private static final AuthenticationChallenge INSUFFICIENT_SCOPE = _CHALLENGES.builder(BEARER)
			.error(ERROR_INSUFFICIENT_SCOPE, ERROR_INSUFFICENT_SCOPE_DESCRIPTION).build();
}
