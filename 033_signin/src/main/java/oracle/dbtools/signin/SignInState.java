/*
 * Holds one request's sign-in data (user id, redirect target, CSRF value and status message) and
 * turns it into responses. Before the form is shown it writes that data into a status cookie. On
 * bad credentials it stores an error message and redirects back to the form. On success it clears
 * messages, opens a session and redirects to the target. The request is captured at construction,
 * so an instance belongs to a single request, and every redirect goes through the RedirectScope
 * with that stored request.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.cookies.messages.StatusMessages;

class SignInState {
    private final transient CryptoCookies cookies;
    private final String csrf;
    private final StatusMessage message;
    private final transient StatusMessages messages;
    private final String redirect;
    private final RedirectScope redirectScope;
    private final HttpServletRequest request;
    private final transient SignInSessionAuthenticator sessions;
    private final String userId;

    SignInState(
            RedirectScope redirectScope,
            CryptoCookies cookies,
            StatusMessages messages,
            SignInSessionAuthenticator sessions,
            HttpServletRequest request,
            String userId,
            String redirect,
            String csrf,
            StatusMessage message) {
        this.redirectScope = redirectScope;
        this.request = request;
        this.cookies = cookies;
        this.messages = messages;
        this.sessions = sessions;
        this.userId = userId;
        this.redirect = redirect;
        this.csrf = csrf;
        this.message = message;
    }

    /**
     * The user id is added only when present, so the cookie has no u key before a user is known;
     * csrf and redirect are always added under c and r.
     */
    public void signInForm(HttpServletResponse response) {
        MultiAssociativeArrays.Builder<String, String> state = MultiAssociativeArrays.builder();
        if (userId != null) {
            state.add("u", userId);
        }
        state.add("c", csrf);
        state.add("r", redirect);
        cookies.add(response, "__sign_on_status__", state.build());
    }

    /**
     * The error message goes into the __sign_on_msg__ cookie and the browser is sent back to the
     * form with a 302, carrying the original redirect and the username so the form can be
     * refilled.
     */
    void authenticationFailed(HttpServletResponse response) throws IOException {
        StatusMessage msg = messages.message(StatusMessage.StatusType.ERROR, SignInMessages.class, "INVALID_CREDENTIALS");
        msg.add(response, "__sign_on_msg__");
        redirect(
                response,
                HttpURLConnection.HTTP_MOVED_TEMP,
                "sign-in/?r=" + redirect + "&username=" + userId);
    }

    String csrf() {
        return csrf;
    }

    StatusMessage message() {
        return message;
    }

    String redirect() {
        return redirect;
    }

    /**
     * The pending sign-on message is cleared first so an old error is not shown after success; the
     * session is then attached to the response, and the 303 makes the client follow the redirect
     * with a GET.
     */
    void sessionCreated(HttpServletResponse response, SecurityToken firstPartyToken) throws IOException {
        messages.clear(request, response, "__sign_on_msg__");
        sessions.sessionCreated(request, response, firstPartyToken);
        redirect(response, HttpURLConnection.HTTP_SEE_OTHER, redirect);
    }

    /**
     * This uses the request passed in, not the one stored at construction.
     */
    void terminateSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
        sessions.sessionTerminated(request, response);
    }

    String userId() {
        return userId;
    }

    /**
     * The request captured at construction is always the one used, whatever request the caller is
     * handling.
     */
    private void redirect(HttpServletResponse response, int code, String path) throws IOException {
        redirectScope.redirect(request, response, code, path);
    }
}
