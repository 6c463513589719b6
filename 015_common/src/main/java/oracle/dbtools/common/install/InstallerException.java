/*
 * Unchecked exception for an installation step that failed.
 */
package oracle.dbtools.common.install;

/**
 * Raised when an installation step cannot be completed.
 */
public class InstallerException extends RuntimeException {

    public InstallerException(final String message) {
        super(message);
    }

    public InstallerException(final Throwable cause) {
        // With only a cause, the message comes from it, and a null cause gives a null message
        // instead of failing.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public InstallerException(final String message, final Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
