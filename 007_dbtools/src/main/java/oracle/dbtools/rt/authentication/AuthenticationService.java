/*
 * Authenticates a request against the authenticators registered for its security realm, then
 * authorizes the resulting principal. activate must run first: it builds the realm-keyed
 * authenticator table and the two timers that the other methods use. verify builds a callback
 * handler from the request's Basic credentials and calls authenticate. It returns null for public
 * access, returns an authorized CompoundPrincipal, or throws the logon realm's not-authorized
 * exception, which carries a WWW-Authenticate challenge when one exists.
 */
package oracle.dbtools.rt.authentication;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.AuthenticationScopeHandler;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.rt.authorization.PrivilegeIdCallbackHandler;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

@Service
public class AuthenticationService {

	protected void activate(ServiceProperties properties) throws Exception {
		MultiAssociativeArrays.Builder<AuthenticationRealm, RealmAuthenticator> authenticators = MultiAssociativeArrays.builder();
		for (RealmAuthenticator authenticator : ServiceLocator.acquireAll(RealmAuthenticator.class)) {
			Authenticates target = authenticator.getClass().getAnnotation(Authenticates.class);
			if (target != null) {
				// Authenticators without the annotation are skipped, and several may be registered
				// under one realm.
				authenticators.add(target.value(), authenticator);
			}
		}
		this.authenticators = authenticators.build();
		ExecutionTimers timers = ServiceLocator.acquire(ExecutionTimers.class);
		authenticationTimer = timers.timer(AUTHENTICATION_TIMING);
		authorizationTimer = timers.timer(AUTHORIZATION_TIMING);
	}

	public AuthenticationResult authenticate(SecurityConfig scope, CallbackHandler cb) {
		ExecutionTiming timer = authenticationTimer.start();
		try {
			AuthenticationRealm realm = scope.realm();
			// The caller's handler is wrapped in a PrivilegeIdCallbackHandler tied to this scope
			// before any authenticator sees it.
			cb = new PrivilegeIdCallbackHandler(cb, scope);
			AuthenticationResult result = AuthenticationResult.unknown();
			Iterable<RealmAuthenticator> authenticators = this.authenticators.values(realm);
			// A realm with no registered authenticator is reported as an internal error, not as a
			// failed login.
			if (NullOrEmpty.nullOrEmpty(authenticators)) {
				throw WebException.internalError(new IllegalStateException());
			}
			// The first authenticator whose status is not UNKNOWN decides. With A, B and C where B
			// returns VALID, C is never asked. If all return UNKNOWN, the last result is returned.
			for (RealmAuthenticator authenticator : authenticators) {
				result = authenticator.authenticate(cb);
				if (!AuthenticationStatus.UNKNOWN.equals(result.status())) {
					return result;
				}
			}
			return result;
		} finally {
			// Stopping the timer in finally means that attempts which throw are timed too.
			timer.stop();
		}
	}

	public CompoundPrincipal verify(SecurityConfig scope, RequestEntity request) {
		CallbackHandler cb = callbackHandler(scope, request);
		AuthenticationResult result = authenticate(scope, cb);
		if (result.isPublic()) {
			return null;
		} else if(result.isValid()) {
			return authorize(scope, request, result);
		}else {
			// Any result that is neither public nor valid is thrown rather than returned.
			throw invalidSession(request, scope, result.challenge(), result.status());
		}
	}

	private CompoundPrincipal authorize(SecurityConfig scope, RequestEntity request, AuthenticationResult result) {
		ExecutionTiming timer = authorizationTimer.start();
		try {
			CompoundPrincipal principal = CompoundPrincipal.compound(result);
			// The scope may still reject an authenticated principal. Its status, not the
			// authentication status, is then used to build the exception.
			AuthenticationStatus status = scope.authorize(principal);
			if( AuthenticationStatus.VALID == status) {
				return principal;
			}else {
				throw invalidSession(request, scope, result.challenge(), status);
			}
		} finally {
			timer.stop();
		}
	}

	private CallbackHandler callbackHandler(SecurityConfig scope, RequestEntity request) {
		AuthenticationScope authScope = scope.realm().authScope();
		// Credentials come from the HTTP Basic Authorization header, and the realm's scope, such
		// as IGNORE_SESSIONS, is applied around that handler.
		return new AuthenticationScopeHandler(authScope, new HttpAuthorizationHandler(request));
	}

	public static Iterable<Principal> principals(Subject subject) {
		Set<Principal> principals = subject.getPrincipals();
		Principal first = Iterables.first(principals);
		// When the subject's first principal is a CompoundPrincipal, that principal itself is
		// returned as the iterable instead of the subject's set.
		if (first instanceof CompoundPrincipal) {
			return (CompoundPrincipal) first;
		}
		return principals;
	}

	private ExecutionTimer authenticationTimer;
	private ExecutionTimer authorizationTimer;
	private MultiAssociativeArray<AuthenticationRealm, RealmAuthenticator> authenticators;

	private WebException invalidSession(RequestEntity request, SecurityConfig scope, AuthenticationChallenge challenge, AuthenticationStatus status) {
		WebException exception = scope.logonRealm().notAuthorized(request, status);
		return AuthenticationException.authenticationException(exception, challenge, status);
	}

	private static final TimingPoint AUTHENTICATION_TIMING = new TimingPoint(TimingPoint.FINE_TIMING, "legacy authentication"); 
	private static final TimingPoint AUTHORIZATION_TIMING = new TimingPoint(TimingPoint.FINE_TIMING, "legacy authorization"); 
}
