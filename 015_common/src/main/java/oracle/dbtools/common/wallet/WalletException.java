package oracle.dbtools.common.wallet;

import java.io.IOException;

/**
 * An exception arising from processing wallet content.
 * 
 * Wallet problems are typically the result of using incorrect passwords but may be the result of file corruption or
 * system algorithm problems.
 * 
 */
public class WalletException extends IOException {
    private static final long serialVersionUID = 5419456486331250956L;

    /**
     * The constructor is private, so instances come only from from(), which always wraps a cause.
     */
    private WalletException(Throwable cause) {
        super(cause);
    }

    /**
     * Converts a throwable to a {@code WalletException}.
     * 
     * @param cause causing throwable and error message
     * @return a wallet exception with given {@code cause}
     */
    public static WalletException from(Throwable cause) {
        // The message is taken from the cause, because the wrapping constructor passes no message
        // of its own.
        return new WalletException(cause);
    }
}
