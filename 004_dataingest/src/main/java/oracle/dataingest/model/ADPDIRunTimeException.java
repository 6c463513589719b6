/*
 * A checked servlet exception that carries two flags for whoever catches it: whether to log an
 * error message on exit, and the throwExceptionToORDS flag that says whether to throw it on. Each
 * flag is true unless a constructor takes it as an argument. The constructors that take a cause
 * always set the logging flag to true.
 */
package oracle.dataingest.model;

import javax.servlet.ServletException;

/**
 * Extending ServletException lets this type pass through servlet method signatures that declare
 * that exception.
 */
public class ADPDIRunTimeException  extends ServletException {
    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1550705103160479984L;
    private final boolean addLogErrorMessageOnExit;
    private final boolean throwExceptionToORDS;


    public ADPDIRunTimeException(String message) {
        super(message);
        addLogErrorMessageOnExit = true;
        throwExceptionToORDS = true;
    }
    /**
     * Lets a caller suppress the exit log message while still throwing the exception on.
     */
    public ADPDIRunTimeException(String message, boolean addLogErrorOnExit) {
        super(message);
        addLogErrorMessageOnExit = addLogErrorOnExit;
        throwExceptionToORDS = true;
    }

    public ADPDIRunTimeException(String message, boolean addLogErrorOnExit, boolean throwExceptionToORDS) {
        super(message);
        addLogErrorMessageOnExit = addLogErrorOnExit;
        this.throwExceptionToORDS = throwExceptionToORDS;
    }

    public ADPDIRunTimeException(String message, Throwable cause)
    {
        super(message, cause);
        addLogErrorMessageOnExit = true;
        throwExceptionToORDS = true;
    }

    /**
     * Keeps the cause for the stack trace, lets the caller choose whether to throw on, and always
     * logs on exit.
     */
    public ADPDIRunTimeException(String message, Throwable cause, boolean throwExceptionToORDS)
    {
        super(message, cause);
        addLogErrorMessageOnExit = true;
        this.throwExceptionToORDS = throwExceptionToORDS;
    }

    public boolean isAddLogErrorMessageOnExit() {
        return addLogErrorMessageOnExit;
    }

    public boolean isThrowExceptionToORDS() {
        return throwExceptionToORDS;
    }
}
