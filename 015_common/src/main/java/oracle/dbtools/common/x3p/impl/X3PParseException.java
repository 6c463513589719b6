package oracle.dbtools.common.x3p.impl;

import oracle.dbtools.common.x3p.X3PException;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The XML being read is not well formed.
 */
public class X3PParseException extends X3PException {

    /**
     * Public, unlike the constructor of X3PException, so the reader implementation can throw it.
     */
    public X3PParseException(final Translatable message, final Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
