/*
 * Builds audit-level bad request errors for token exchange from SignInErrors product messages,
 * either from a plain error code or from a code tied to a named parameter.
 */
package oracle.dbtools.signin;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

public class BadTokenExchangeRequestException extends BadRequestException {
    BadTokenExchangeRequestException(boolean isRequired,String parameterName){
        // isRequired selects code 27001, otherwise 27002, and the parameter name is attached as
        // the message cause.
        super(PROBLEM.modify().logLevel(Problem.AUDIT).build().instance().using(message(isRequired?27001:27002,parameterName)).build());
    }
    
    BadTokenExchangeRequestException(int errorCode) {
        super(PROBLEM.modify().logLevel(Problem.AUDIT).build().instance().using(message(errorCode)).build());
    }
    private static ProductErrorMessage message(int errorCode) {
        ProductErrorMessage message = ProductErrorMessages.from(SignInErrors.class, errorCode).build();
        return message;
    }

    private static ProductErrorMessage message(int errorCode,String parameterName) {
        ProductErrorMessage message = ProductErrorMessages.from(SignInErrors.class, errorCode)
                .cause(parameterName).build();
        return message;
    }
    
    private static final long serialVersionUID = 5499270593322385260L;
}
