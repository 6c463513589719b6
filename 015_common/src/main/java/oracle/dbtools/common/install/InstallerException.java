package oracle.dbtools.common.install;

import java.io.IOException;

/**
 * Raised when an installation step cannot be completed.
 */
public class InstallerException extends IOException {

    public InstallerException(final String message) {
        super(message);
    }

    public InstallerException(final Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public InstallerException(final String message, final Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
