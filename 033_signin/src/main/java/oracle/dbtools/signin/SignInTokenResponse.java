/*
 * Writes the token endpoint's JSON reply: the payload's redirect path, resolved against the
 * current request, under the key redirect_url.
 */
package oracle.dbtools.signin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.servlet.UriRequest;

class SignInTokenResponse {
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    SignInTokenResponse (HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    void write(AccessTokenPayload payload) throws IOException {
        JSONResponse json = new JSONResponse(response);
        UriRequest uri = UriRequest.uriRequest(request);
        // The path gets the same "^/" prefix the signed-out page uses for its own redirect target.
        String redirectUrl = uri.resolveLocation("^/" + payload.redirectPath);
        json.write("redirect_url", redirectUrl);
    }
}
