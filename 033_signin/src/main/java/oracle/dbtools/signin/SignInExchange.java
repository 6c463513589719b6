/*
 * Exchanges a signed code, posted over a secure transport, for a first-party login session. A POST
 * must pass every check in validate before any authentication. The code is verified only when both
 * a public key setting and a token authenticator were injected; otherwise the result stays
 * invalid. A valid result creates the session token, sets the session cookies and sends a 303 to
 * the target, and an invalid one sends a 303 to an access-denied location.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

@Provides
@Dispatches({
	@PathTemplate(value="/sign-in/exchange",transport=TransportPolicy.SECURE)
})
public class SignInExchange extends HttpServlet {
	
	// Optional; without it every request ends in the access-denied redirect.
	private final SignInExchangeTokenAuthenticator tokenAuthenticator;
	private final SignInSessionAuthenticator cookies;
	private final IdentityDomain identityDomain;
	private final Log log;
	private final String publicKeyB64;
	private final String redirectURL;
	private final Sessions sessions;

	@Inject
	SignInExchange(Log log,
			@Optional @Named("security.jwt.publicKey") String publicKeyB64,
			@Named("security.token.exchange.redirectUrl") String redirectURL, 
			IdentityDomain identityDomain,
			Sessions sessions,
			SignInSessionAuthenticator cookies,
			@Optional SignInExchangeTokenAuthenticator tokenAuthenticator) {
		this.log = log;
		this.publicKeyB64 = publicKeyB64;
		this.redirectURL = redirectURL;
		this.cookies = cookies;
		this.identityDomain = identityDomain;
		this.sessions = sessions;
		this.tokenAuthenticator = tokenAuthenticator;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		validate(req);
		
		AuthenticationResult result = AuthenticationResult.invalid();
		
		if (publicKeyB64 == null) {
			log.info("Missing configuration property security.jwt.publicKey");
		} 
		else if(this.tokenAuthenticator == null) {
			log.info("Missing token authenticator instance");
		}
		else {
			result = tokenAuthenticator.verify(code(req));
		}
		exchange(req,resp,result);
	}

	/** Returns the code parameter, with any ADB suffix removed from its last part */
	private String code(HttpServletRequest req) {
		String code =req.getParameter(CODE);
		String[] parts = splitTokenIntoParts(code);
		// Indexing parts[2] is safe because validate has already required exactly three parts.
		// Everything from the first occurrence of the suffix marker in the last part onward is
		// dropped; with marker M, "h.p.sMextra" becomes "h.p.s".
		int suffixPosition = parts[2].indexOf(ADB_SUFFIX);
		if (suffixPosition > -1) {
			return parts[0] + '.' + parts[1] + '.' + parts[2].substring(0, suffixPosition);
		}
		return code;
	}

	
	private void exchange(HttpServletRequest request, HttpServletResponse response, AuthenticationResult result) throws InternalServerException {
		
		// A failed verification and a missing key or authenticator are handled alike: a warning is
		// logged and the client is sent to the access-denied location.
		if (result.isValid() == false) {
			log.warning("Unsuccessful attempt to obtain an authenticated login session through sign-in/exchange.");
			response.setStatus(HttpServletResponse.SC_SEE_OTHER);
			response.setHeader(HttpHeader.LOCATION.text(), targetURI(false, request));
		}
		else {
			SecurityToken firstPartyToken = this.sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, null);
			if (firstPartyToken == null)
				throw new IllegalStateException();
			
			try {
				// SameSite NONE lets the browser send the session cookie on cross-site requests
				// too.
				this.cookies.sessionCreated(request, response, firstPartyToken,HttpResponseCookie.SameSite.NONE);
				
				// With TENANT scope, the Location header and status are written only when the
				// target lies under the context path.
				RedirectScope.TENANT.redirect(request, response, HttpServletResponse.SC_SEE_OTHER, targetURI(true, request));
			} catch (IOException e) {
				throw new InternalServerException(e);
			} finally {
				HttpSession session = request.getSession(false);
				if (session != null)
					session.invalidate();
			}
		}
	}
	
	private String targetURI(boolean accessGranted, HttpServletRequest req) {
		UriRequest uri = UriRequest.uriRequest(req);
		
		if (accessGranted) {
			// A supplied target_uri is returned as given, after passing validateTargetURI;
			// otherwise the configured redirect URL is resolved against the request.
			if (req.getParameter(TARGET_URI) != null)
				return req.getParameter(TARGET_URI);
			else
				return uri.resolveLocation(redirectURL);
		}
		else
			return uri.resolveLocation(ACCESS_DENIED_PATH);
	}
	
	private void validate(HttpServletRequest req) throws BadTokenExchangeRequestException {
		// The order decides which error a client sees when several checks fail: content type
		// first, code last.
		validateContentType(req);
		validateOrigin(req);
		validateGrantType(req);
		validateTargetURI(req);
		validateCodeSyntax(req);
	}

	private void validateCodeSyntax(HttpServletRequest req) throws BadTokenExchangeRequestException {
		String code = req.getParameter(CODE);
		if (code == null)
			throw new BadTokenExchangeRequestException(true,CODE);
		String[] parts = splitTokenIntoParts(code);
		// With a limit of three, extra dots stay in the last part, so "a.b.c.d" passes while "a.b"
		// fails; this checks only the shape of the code.
		if (parts.length != 3)
			throw new BadTokenExchangeRequestException(false,CODE);
	}

	private void validateContentType(HttpServletRequest req) throws BadTokenExchangeRequestException {
		
		if (req.getHeader(HttpHeader.CONTENT_TYPE.toString()) == null)
			throw new BadTokenExchangeRequestException(true,HttpHeader.CONTENT_TYPE.toString());
		
		// A header that cannot be parsed is reported the same way as a type other than form data.
		try {
			if (ContentType.contentType(req.getHeader(HttpHeader.CONTENT_TYPE.toString())).matches(ContentTypes.FORM_DATA) == false)
				throw new BadTokenExchangeRequestException(false,HttpHeader.CONTENT_TYPE.toString());
		}
		catch (IllegalArgumentException _iae) {
			throw new BadTokenExchangeRequestException(false,HttpHeader.CONTENT_TYPE.toString());
		}
	}
	
	private void validateGrantType(HttpServletRequest req) throws BadTokenExchangeRequestException {
		
		if (req.getParameter(GRANT_TYPE) == null)
			throw new BadTokenExchangeRequestException(true,GRANT_TYPE);
		if (VALID_GRANT_TYPE.equals(req.getParameter(GRANT_TYPE)) == false)
			throw new BadTokenExchangeRequestException(false,GRANT_TYPE);
	}
	private void validateOrigin(HttpServletRequest req) throws BadTokenExchangeRequestException {
		String origin = req.getHeader(HttpHeader.ORIGIN.toString());
		if (origin == null)
			throw new BadTokenExchangeRequestException(true,HttpHeader.ORIGIN.toString());
		// Browsers send the literal Origin "null" for opaque origins, so that value is rejected in
		// any letter case and with surrounding spaces.
		if (origin.trim().equalsIgnoreCase("null"))
			throw new BadTokenExchangeRequestException(false,HttpHeader.ORIGIN.toString());
	}
	private void validateTargetURI(HttpServletRequest req) throws BadTokenExchangeRequestException {
		if (req.getParameter(TARGET_URI) != null) {
			try {
				URI targetURI = URI.create(req.getParameter(TARGET_URI));
				
				// Resolving "/" against the context path gives the server root; a target that
				// URIs.within does not place under it, or that URI.create cannot parse, is
				// rejected.
				URI serverURI = UriRequest.uriRequest(req).getContextPathURI().resolve("/");
				if (URIs.within(serverURI, targetURI) == false) {
					throw new BadTokenExchangeRequestException(false,TARGET_URI);
				}
			}
			catch(IllegalArgumentException iae) {
				throw new BadTokenExchangeRequestException(false,TARGET_URI);
			}
		}
	}
	
	static private String[] splitTokenIntoParts(String token) {
		return token.split(SEPARATOR_REGEX, 3);
	}

	private static final long serialVersionUID = -5013930577617594652L;
	private static final String CODE = "code";
	private static final String GRANT_TYPE = "grant_type";
	private static final String TARGET_URI = "target_uri";
	private static final String VALID_GRANT_TYPE = "https://oracle.com/rest/grant-type/session";
	private static final String ACCESS_DENIED_PATH = "/ords/sql-developer?error=sso_access_denied";
	private static final String SEPARATOR_REGEX = "[.]";
	private static final String ADB_SUFFIX = "<<<<<<<<########>>>>>>>>";
	

}
