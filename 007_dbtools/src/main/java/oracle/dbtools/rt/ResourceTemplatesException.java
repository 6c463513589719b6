/*
 * Turns a WebException into a servlet response exception that carries the cause's status code, a
 * log level derived from that code, and its reasons. It also holds the extra headers and session
 * state that some causes need. The constructors copy an entity tag only for not-modified
 * responses, a challenge only from authentication exceptions, and a redirect location and session
 * attributes only from redirect exceptions. service writes these onto the response before the
 * parent class produces the error response itself.
 */
package oracle.dbtools.rt;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.rt.authentication.AuthenticationException;
import oracle.dbtools.rt.web.HasSessionAttributes;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.WebException;

/**
 * Adapts a {@link WebException} to a {@link ServletResponseException}, setting the
 * EntityTag, AuthenticationChallenge, the redirecting location, and any session attributes
 * on the response.
 */
class ResourceTemplatesException extends ServletResponseException {

	/**
	 * Set only for 304 causes and emitted as the ETag header.
	 */
	private final EntityTag entityTag;
	private final AuthenticationChallenge challenge;
	private final String redirectLocation;
	/**
	 * Attributes to place in a new HTTP session; non-null only for redirect causes.
	 */
	private final Map<String, Object> session;
	
	/**
	 * Resolves the redirect location against the context path here, and service later resolves the
	 * result again against the request's base URI.
	 */
	ResourceTemplatesException(URI contextPath, WebException cause) {
		super(
				cause.statusCode().statusCode(), 
				adapt(cause.statusCode().statusCode()), 
				cause, 
				adapt(cause.reasons()));
		if (cause.statusCode() == HttpStatusCode.NOT_MODIFIED) {
			this.entityTag = cause.entityTag();
		} else {
			this.entityTag = null;
		}
		if (cause instanceof AuthenticationException) {
			this.challenge = ((AuthenticationException)cause).challenge();
		} else {
			this.challenge = null;
		}
		if (cause instanceof RedirectException) {
			// Requires a redirect cause to also implement HasSessionAttributes, or this cast
			// throws ClassCastException.
			this.session = ((HasSessionAttributes)cause).session();
			String location = ((RedirectException)cause).redirectLocation();
			this.redirectLocation = URIs.resolve(contextPath, location).toASCIIString();
		} else {
			this.session = null;
			this.redirectLocation = null;
		}
	}

	/**
	 * Unlike the other constructor, this one keeps the redirect location as given, so it is
	 * resolved only against the request's base URI in service.
	 */
	ResourceTemplatesException(WebException cause) {
		super(
				cause.statusCode().statusCode(), 
				adapt(cause.statusCode().statusCode()), 
				cause, 
				adapt(cause.reasons()));
		if (cause.statusCode() == HttpStatusCode.NOT_MODIFIED) {
			this.entityTag = cause.entityTag();
		} else {
			this.entityTag = null;
		}
		if (cause instanceof AuthenticationException) {
			this.challenge = ((AuthenticationException)cause).challenge();
		} else {
			this.challenge = null;
		}
		if (cause instanceof RedirectException) {
			this.session = ((HasSessionAttributes)cause).session();
			this.redirectLocation = ((RedirectException)cause).redirectLocation();
		} else {
			this.session = null;
			this.redirectLocation = null;
		}
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse resp = (HttpServletResponse)response;
		LocalePreference preference = LocalePreferences.INSTANCE.preference(req);
		
		// A challenge equal to Challenges.NO_CHALLENGE adds no WWW-Authenticate header, the same
		// as a null challenge.
		if (challenge != null && !Challenges.NO_CHALLENGE.equals(challenge)) {
			resp.setHeader(HttpHeader.WWW_AUTHENTICATE.text(), challenge.toString(preference));
		}
		
		if (redirectLocation != null) {
			UriRequest uri = UriRequest.uriRequest(req);
			// Turns the stored location into an absolute URI based on the request's base URI
			// before it goes into the Location header.
			String absUri = URIs.resolve(uri.getBaseURI(), redirectLocation).toASCIIString();
			resp.setHeader(HttpHeader.LOCATION.text(), absUri);
		}
		
		if (entityTag != null) {
			resp.setHeader(HttpHeader.ETAG.text(), entityTag.toString());
		}
		
		if (session != null) {
			// Any existing session is invalidated first, so the attributes land in a new session
			// rather than merging with the old session's state.
			HttpSession existing = req.getSession(false);
			if (existing != null) {
				existing.invalidate();
			}
			HttpSession httpSession = req.getSession(true);
			// session attributes
			for (Map.Entry<String, Object> entry : session.entrySet()) {
				String name = entry.getKey();
				Object value = entry.getValue();
				httpSession.setAttribute(name, value);
			}
		}
		// Headers and session changes are made before the parent writes the response, because
		// servlet headers can't be added once the response is committed.
		return super.service(request, response);
	}

	private static Level adapt(int statusCode) {
		// Codes outside 300–599 keep USER_ERROR; for example, 302 gives REDIRECT, 404 gives
		// USER_ERROR and 503 gives SERVER_ERROR.
		Level level = USER_ERROR; // default for everything
		if (statusCode >= 300 && statusCode <= 399) {
			level = REDIRECT;
		}
		if (statusCode >= 400 && statusCode <= 499) {
			level = USER_ERROR;
		}
		if (statusCode >= 500 && statusCode <= 599) {
			level = SERVER_ERROR;
		}
		return level;
	}
	
	private static Iterable<oracle.dbtools.http.errors.Reason> adapt(Iterable<Reason> reasons) {
		List<oracle.dbtools.http.errors.Reason> adapted = new ArrayList<>();
		// Copies each reason's target and text into a new list; an empty input gives an empty
		// list.
		for (Reason reason : reasons) {
			adapted.add(oracle.dbtools.http.errors.Reason.reason(reason.target(), reason.reason()));
		}
		return adapted;
	}

	private static final long serialVersionUID = 22594325184309882L;
}
