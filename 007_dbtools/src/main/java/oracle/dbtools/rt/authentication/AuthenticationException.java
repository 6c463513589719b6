/*
 * Wraps the WebException raised for a failed authentication so that its response also carries a
 * WWW-Authenticate challenge. The factory returns the cause itself when there is no challenge, so
 * every instance holds a real challenge. The status is taken from the cause, except that
 * NOT_AUTHORIZED becomes 403 Forbidden.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

public class AuthenticationException extends WebException {

	@Override
	public Entity response(RequestEntity request) throws IOException {
		Entity response = super.response(request);
		// The challenge text is rendered for the request's locale preference and merged over the
		// cause's response.
		if (challenge!=null && !Challenges.NO_CHALLENGE.equals(challenge)) {
			LocalePreference localePreference = LocalePreference.preference(request);
			EntityHeadersBuilder headers = Entities.headers();
			headers.header(HttpHeader.WWW_AUTHENTICATE, challenge.toString(localePreference));
			return Entities.merge(response, headers.build());
		}
		return response;
	}

	public AuthenticationChallenge challenge() {
		return challenge;
	}
	
	private AuthenticationException(WebException cause, AuthenticationChallenge challenge, AuthenticationStatus status) {
		// For example, NOT_AUTHORIZED with a 401 cause yields 403, while any other status keeps
		// 401.
		super(AuthenticationStatus.NOT_AUTHORIZED == status ? HttpStatusCode.FORBIDDEN :cause.statusCode());
		cause(cause);
		this.challenge = challenge;
	}

	public static WebException authenticationException(WebException cause, AuthenticationChallenge challenge, AuthenticationStatus status) {
		if (challenge==null || Challenges.NO_CHALLENGE.equals(challenge)) {
			return cause;
		}
		return new AuthenticationException(cause, challenge, status);
	}

	private final AuthenticationChallenge challenge;

	private static final long serialVersionUID = -1894767387759052228L;
}
