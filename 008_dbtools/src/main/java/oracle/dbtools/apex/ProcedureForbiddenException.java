/*
 * Reports a refused procedure with the shared not-authorized-or-not-found problem, logged at the
 * Problem.AUDIT level.
 */
package oracle.dbtools.apex;

import oracle.dbtools.common.errors.Problem;

class ProcedureForbiddenException extends ProcedureNotAuthorizedOrNotFoundException
{
    ProcedureForbiddenException(final String procedureName)
    {
        super(Problem.AUDIT, procedureName);
    }

    private static final long serialVersionUID = 4407652399771917664L;
}
