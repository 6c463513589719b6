/*
 * Builds a not-authorized-or-not-found error for a named procedure from one shared problem
 * template, letting subclasses pick only the log level. Each instance copies PROBLEM, sets that
 * level, and attaches a message and a reason naming the procedure, so every subclass shares one
 * code and title.
 */
package oracle.dbtools.apex;

import java.util.logging.Level;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.errors.StandardErrorCodes;
import oracle.dbtools.http.errors.NotAuthorizedOrNotFoundException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

abstract class ProcedureNotAuthorizedOrNotFoundException extends NotAuthorizedOrNotFoundException
{
    protected ProcedureNotAuthorizedOrNotFoundException (final Level logLevel, final String procedureName)
    {
        super(PROBLEM.modify().logLevel(logLevel).build().instance()
                .using(message(procedureName))
                .reason(reason(procedureName)).build()
                );
        this.procedureName = procedureName;
    }

    public String procedureName()
    {
        return procedureName;
    }

    private static ProductErrorMessage message(final String procedureName)
    {
        // Looks up gateway error 22001 from PLSQLGatewayErrors with the procedure name as its
        // message argument.
        final ProductErrorMessage message = ProductErrorMessages.from(PLSQLGatewayErrors.class, 22001).message(procedureName).build();
        return message;
    }

    private static Reason reason(final String procedureName)
    {
        // The reason is keyed 'procedure' and its text comes from ModApex.3 formatted with the
        // name.
        return Reason.of("procedure", ApexMessages.from("ModApex.3", procedureName));
    }

    private final String procedureName;

    private static final Problem PROBLEM = Problem.builder(StandardErrorCodes.NOT_AUTHORIZED_OR_NOT_FOUND, Problem.TRACE)
            .title(ApexMessages.from("ModApex.6"))
            .build();

    private static final long serialVersionUID = -1417745487222484995L;
}
