/*
 * Maps an SQLException raised by a resource generator to the HTTP error that reports it. handle
 * switches on the vendor error code. An invalid identifier, a missing table or view, and too many
 * sessions each get their own response. A PL/SQL compile error is split further by searching its
 * message for a PLS code. Every other code becomes a generic evaluation error. The class holds no
 * state, so the shared static instance and injected instances behave the same.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ResourceGeneratorErrors {

    @Inject
    public ResourceGeneratorErrors() {}

    public ServletResponseException handle(final SQLException e) {
        final int errorCode = SQLExceptions.getErrorCode(e);
        switch (errorCode) {
            case INVALID_IDENTIFIER:
                return invalidIdentifier(e);
            case PLSQL_COMPILE_ERROR:
                return plsqlCompileError(e);
            case TABLE_VIEW_NOT_FOUND:
                return tableViewNotFound(e);
            case MAX_SESSIONS_EXCEEDED:
                // The session limit is passed to the shared JDBC error mapping instead of getting
                // a resource-specific error.
                return JDBCServletResponseExceptions.handle(e);
            default:            
                return errorDuringEvaluationOfResource(e);
        }
    }

    private ServletResponseException errorDuringEvaluationOfResource(
        final SQLException e
    ) {
        return new ResourceGeneratorEvaluationException(e);
    }
    

    private ServletResponseException invalidIdentifier(final SQLException e) {
        return new InvalidIdentifierException(e);
    }

    private ServletResponseException plsqlCompileError(final SQLException e) {
        if (isPLSQLError(e, IDENTIFIER_MUST_BE_DECLARED)) {
            return new IdentifierMustBeDeclaredException(e);
        }
        // Compile errors caused by anything other than an undeclared identifier fall back to the
        // generic evaluation error.
        return errorDuringEvaluationOfResource(e);
    }

    private boolean isPLSQLError(
        final SQLException e,
        final int plsqlErrorCode
    ) {
        // %05d pads the code with zeros to five digits, so 201 becomes "PLS-00201". A plain
        // substring search then finds it anywhere in the message.
        final String errCode = String.format("PLS-%05d", plsqlErrorCode);
        final String msg = e.getMessage();
        // A message that is null cannot contain the code, so the caller falls back to the generic
        // error.
        if (msg == null) { return false; }
        return msg.indexOf(errCode) != -1;
    }

    private ServletResponseException tableViewNotFound(final SQLException e) {
        return new TableViewNotFoundException(e);        
    }

    public static final ResourceGeneratorErrors getInstance() { 
        return INSTANCE;
    }

    private final static ResourceGeneratorErrors INSTANCE = new ResourceGeneratorErrors(); 

    /**
     * This PLS code is looked for in the message text; the four constants below are compared with
     * the SQL error code.
     */
    private static final int IDENTIFIER_MUST_BE_DECLARED = 201;
    private static final int INVALID_IDENTIFIER = 904;
    private static final int PLSQL_COMPILE_ERROR = 6550;
    private static final int TABLE_VIEW_NOT_FOUND = 942;
    private static final int MAX_SESSIONS_EXCEEDED = 18;
}
