package oracle.dbtools.standalone;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;

/**
 * Carries a message key resolved against StandaloneMessages, so the text can be translated.
 */
class StandaloneException extends TranslatableExceptionBase {

    private static final long serialVersionUID = 8299473617201831909L;

    /**
     * @param errorMessageKey   The translatable message key
     * @param cause             Cause of this exception
     * @param msgArguments      Arguments for the substitute string
     */
    StandaloneException(
            String errorMessageKey,
            Throwable cause,
            Object... msgArguments) {
        // The empty string is passed as the third message argument, ahead of the caller's
        // substitution arguments.
        super(
                new TranslatableMessage(
                        StandaloneMessages.class,
                        errorMessageKey,
                        "",
                        msgArguments ),
                cause );
    }
}
