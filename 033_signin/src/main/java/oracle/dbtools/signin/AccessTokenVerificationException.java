/*
 * Signals a rejected access token. It answers with HTTP 401 by default and writes a JSON body
 * holding an error code and a translatable description, then lets the base exception's own
 * response handling run.
 */
package oracle.dbtools.signin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

class AccessTokenVerificationException extends ServletResponseException {
    enum Error {
        INVALID_TOKEN;
    }
    public AccessTokenVerificationException() {
        this(HttpServletResponse.SC_UNAUTHORIZED,Error.INVALID_TOKEN);
    }
    
    AccessTokenVerificationException(int statusCode,Error error) {
        super(statusCode,TRACE,new Reason[0]);
        this.error = error;
        // Every instance carries the same INVALID_AUTH_CODE message, whatever its error value.
        description = new TranslatableMessage(SignInMessages.class,"INVALID_AUTH_CODE","");
    }
    
    @Override
    public boolean service(ServletRequest request,ServletResponse response) throws ServletException,IOException {
        final HttpServletResponse resp = (HttpServletResponse)response;
        JSONResponse json = new JSONResponse(resp);
        // The enum name is lowercased, so INVALID_TOKEN is written as "invalid_token" next to the
        // description.
        json.write(ERROR,error.toString().toLowerCase(),ERROR_DESCRIPTION,description);
        // The JSON body is written before the base class handles the response, so the base
        // handling runs after the error fields are already out.
        super.service(request,response);
        return true;
    }

    
    private final TranslatableMessage description;
    private final Error error;
    private static final long serialVersionUID = -301837866570026570L;
    private static final String ERROR = "error";
    private static final String ERROR_DESCRIPTION = "error_description";
}
