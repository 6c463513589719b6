/*
 * The catch-all HTTP error for SQL failures that have no more specific mapping. The constructor
 * fills the shared PROBLEM template with a product error message and a reason. Both carry the SQL
 * error code as a string and the driver's message text. The problem uses the user-defined-resource
 * HTTP error code and is marked for audit.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.rest.errors.RestServicesErrors;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ResourceGeneratorEvaluationException  extends ServletResponseException {

    ResourceGeneratorEvaluationException(final SQLException cause) {
        super(
            PROBLEM.instance().using(
                message(cause)
            ).reason(
                reason(cause)
            ).build()
        );
   }

    private final static ProductErrorMessage message(final SQLException cause) {
        // The SQL error code and the message text fill the cause arguments of product error 25001,
        // in that order.
        ProductErrorMessage message = ProductErrorMessages
            .from(RestServicesErrors.class, 25001)
            .cause(
                PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)), 
                cause.getMessage()
            ).build();
        return message;
    }

    private final static Reason reason(final SQLException cause) {
        // The reason's translatable message takes the same two values as the product message,
        // under the key "ErrorDuringEvaluationOfResource".
        final Reason reason = Reason.of(
            "resource.generator.evaluation",
            ResourceGeneratorMessages.from(
                "ErrorDuringEvaluationOfResource", 
                PrimitiveTypes.string(Integer.valueOf(SQLExceptions.getErrorCode(cause))),
                cause.getMessage()
            )
        );
        return reason;
    }

    /**
     * Built once and shared by every instance; each constructor call takes its problem from it
     * through instance() before adding the message and reason.
     */
    private final static Problem PROBLEM = Problem.builder(
        HttpErrorCodes.USER_DEFINED_RESOURCE_ERROR, 
        Problem.AUDIT
    ).build();

    private static final long serialVersionUID = 2702951476899483340L;
}
