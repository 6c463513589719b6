/*
 * A NotAuthorizedOrNotFoundException with no arguments, which passes the fixed Problem.AUDIT to
 * its parent constructor.
 */
package oracle.dbtools.http.errors;

import oracle.dbtools.common.errors.Problem;

public class UserGeneratedContentNotAllowedException extends NotAuthorizedOrNotFoundException
{
    public UserGeneratedContentNotAllowedException()
    {
        super(Problem.AUDIT);
    }

    private static final long serialVersionUID = 9219695047330296950L;
}
