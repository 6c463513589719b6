/*
 * Builds the per-request sign-in state from an encrypted status cookie and from request
 * parameters. state reads the keys "r" (redirect), "c" (CSRF token) and "u" (user id) from the
 * cookie, and for POST requests it requires that cookie. GET requests take the redirect from the
 * query, while POST requests take it from the cookie; the result is then defaulted, stripped of
 * any _auth_ parameter and checked by the configured RedirectScope. POST requests must echo the
 * cookie's CSRF token, and other methods get a new one. The resulting SignInState shares this
 * object's cookie, message, session and redirect-scope collaborators.
 */
package oracle.dbtools.signin;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.cookies.messages.StatusMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class SignInFlow {


	@Inject
    SignInFlow(final StatusMessages messages, final CryptoCookies cookies,
            final SignInSessionAuthenticator sessions, Configuration conf)
	{
        this.messages = messages;
        this.cookies = cookies;
        this.sessions = sessions;
        // The redirect scope is read from configuration once here, so a change to the setting
        // needs a new instance to take effect.
        this.redirectScope = RedirectScope.redirectScope(conf);
    }

    SignInState state(HttpServletRequest request) throws BadRequestException {
        StatusMessage message = null;
        String redirect = null;
        String csrf = null;
        String userId = null;

        MultiAssociativeArray<String, String> state =
            cookies.get(request, SIGN_ON_STATUS);

        HttpMethod method = HttpMethod.method(request);

        //
        // Disallow POST requests without a status cookie
        //

        if (HttpMethod.POST == method) {
            // A POST without the status cookie is rejected before any other check, because the
            // CSRF comparison below depends on the cookie's token.
            if (state == null) {
                throw new BadRequestException(new Reason[] {
                    Reason.reason(SIGN_ON_STATUS,
                           new TranslatableMessage(SignInMessages.class,
                                   SignInMessages.MISSING_STATE_COOKIE,
                                   "The request was rejected because the sign on status cookie was not present",
                                   new Object[0]))});
            }
        }

        if (state != null) {
            redirect = state.get("r");
        }

        // For GET the query parameter replaces the cookie value even when it is absent; a null
        // then becomes the default path in validateRedirect. Status messages are read only for
        // GET.
        if (HttpMethod.GET == method) {
            redirect = request.getParameter("r");
            message = this.messages.message(request, SIGN_ON_MSG);
        }

        // A null here means the redirect scope refused the path, which is reported as a bad
        // request rather than silently replaced.
        redirect = validateRedirect(request, redirect);

        if (redirect == null) {
            throw new BadRequestException(new Reason[] {
                Reason.reason(SIGN_ON_STATUS,
                       new TranslatableMessage(SignInMessages.class,
                               SignInMessages.INVALID_REDIRECT,
                               "The request was rejected because the supplied redirect location is not permitted",
                               new Object[0]))});
        }

        if (state != null) {
            csrf = state.get("c");
        }

        if (HttpMethod.POST == method) {
            String actualCsrf = request.getParameter("csrf_token");

            // The submitted csrf_token must equal the cookie's "c" value exactly; a cookie without
            // "c" fails every POST.
            if (csrf == null || !csrf.equals(actualCsrf)) {
                throw new BadRequestException(new Reason[] {
                    Reason.reason(SIGN_ON_STATUS,
                           new TranslatableMessage(SignInMessages.class,
                                   SignInMessages.INVALID_CSRF_TOKEN,
                                   "The request was rejected because of an invalid CSRF token",
                                   new Object[0]))});
            }
        } else {
            // Every non-POST request gets a fresh random token, and any token held in the cookie
            // is discarded.
            csrf = Identifiers.randomIdentifier();
        }

        if (state != null) {
            userId = state.get("u");
        }

        // On POST the submitted j_username replaces the cookie's user id, and becomes null if the
        // form omits it.
        if (HttpMethod.POST == method) {
            userId = request.getParameter("j_username");
        }

        return new SignInState(this.redirectScope, this.cookies, this.messages, this.sessions,
                               request, userId, redirect, csrf, message);
    }

    /**
     * Even the default path goes through _auth_ removal and the redirect-scope check, so it can
     * also be refused.
     */
    String validateRedirect(HttpServletRequest request, String path) {
        if (path == null) {
            path = DEFAULT_REDIRECT_PATH;
        }

        path = removeForceAuth(path);

        return this.redirectScope.redirectPath(request, path);
    }

    /**
     * A path whose query holds an _auth_ parameter comes back without it, re-rendered by
     * QueryString; a path without it is returned unchanged.
     */
    private static String removeForceAuth(String path) {
        QueryString qs = QueryString.parse(path);

        if (qs.get("_auth_") != null) {
            qs = qs.remove("_auth_");

            return qs.toString();
        }

        return path;
    }

    private final CryptoCookies cookies;
    private final StatusMessages messages;
    private final RedirectScope redirectScope;
    private final SignInSessionAuthenticator sessions;

    /**
     * Cookie names shared with SignInState: one for flash status messages, one for the encrypted
     * sign-on state.
     */
    static final String SIGN_ON_MSG = "__sign_on_msg__";
    static final String SIGN_ON_STATUS = "__sign_on_status__";

    /**
     * Relative path used when the request supplies no redirect.
     */
    private static final String DEFAULT_REDIRECT_PATH = "sign-in/success";
}
