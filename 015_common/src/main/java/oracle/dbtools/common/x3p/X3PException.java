package oracle.dbtools.common.x3p;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A failure reading or writing an X3P event stream.
 */
public class X3PException extends TranslatableExceptionBase {

    /**
     * Protected, so code outside this package throws a subclass such as X3PParseException.
     */
    protected X3PException(final Translatable message, final Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
