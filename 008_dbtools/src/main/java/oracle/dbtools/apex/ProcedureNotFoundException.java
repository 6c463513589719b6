/*
 * Reports a procedure that could not be found with the shared not-authorized-or-not-found problem,
 * logged at the Problem.TRACE level.
 */
package oracle.dbtools.apex;

import oracle.dbtools.common.errors.Problem;

class ProcedureNotFoundException extends ProcedureNotAuthorizedOrNotFoundException {

    ProcedureNotFoundException(final String procedureName) {
        super(Problem.TRACE, procedureName);
    }

    private static final long serialVersionUID = -1417745487222484995L;
}
