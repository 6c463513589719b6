/*
 * Reports a pool that defines both jdbc.auth.enabled and security.requestAuthenticationFunction,
 * with a translatable message keyed by BASIC_AUTHENTICATION_STRATEGY_ERROR.
 */
package oracle.dbtools.common.config;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class BasicAuthStrategyException extends TranslatableExceptionBase {

    private static final long serialVersionUID = -6155608765802506806L;

    /**
     * Instantiates a new exception.
     */
    public BasicAuthStrategyException() {
        super(MSG);
    }

    /**
     * Static, so it is set during class initialization, before any constructor runs, even though
     * it is declared below the constructor.
     */
    private static final Translatable MSG = new TranslatableMessage(DbCommonMessages.class, DbCommonMessages.BASIC_AUTHENTICATION_STRATEGY_ERROR,
            "jdbc.auth.enabled and security.requestAuthenticationFunction cannot be defined in the same pool", new Object[0]);

}
