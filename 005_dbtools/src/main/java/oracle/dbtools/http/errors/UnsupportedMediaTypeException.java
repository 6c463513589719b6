/*
 * ServletResponseException for status 415, classed as a user error, built from reasons with an
 * optional cause, or, for subclasses, from an existing problem instance.
 */
package oracle.dbtools.http.errors;

import oracle.dbtools.common.errors.Problem;

public class UnsupportedMediaTypeException extends ServletResponseException
{
    public UnsupportedMediaTypeException(Reason... reasons)
    {
        super(415, USER_ERROR, reasons);
    }

    public UnsupportedMediaTypeException(Throwable cause, Reason... reasons)
    {
        super(415, USER_ERROR, cause, reasons);
    }

    protected UnsupportedMediaTypeException(Problem.Instance problem)
    {
        super(problem);
    }

    private static final long serialVersionUID = 754321447230710859L;
}
