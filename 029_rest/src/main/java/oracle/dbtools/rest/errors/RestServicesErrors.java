package oracle.dbtools.rest.errors;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message bundle of the product errors raised by the REST services runtime.
 */
public class RestServicesErrors {
    /**
     * Each error has three keys sharing a prefix: message, cause and action.
     */
    public static final String ORDS_25001_MESSAGE = "ORDS_25001_MESSAGE"; //$NON-NLS-1$
    public static final String ORDS_25001_CAUSE = "ORDS_25001_CAUSE"; //$NON-NLS-1$
    public static final String ORDS_25001_ACTION = "ORDS_25001_ACTION"; //$NON-NLS-1$

    /**
     * Holds only constants and a factory, so it is never instantiated.
     */
    private RestServicesErrors() {
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(RestServicesErrors.class, messageId, "", arguments);
    }
}
