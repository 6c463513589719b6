/*
 * Carries a plain message from GenerateAccessToken, wrapped as not translatable so it is shown
 * exactly as given.
 */
package oracle.dbtools.signin;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.Translatables;

public class GenerateAccessTokenException extends TranslatableExceptionBase {
    public GenerateAccessTokenException(String msg) {
        super(Translatables.notTranslatable(msg));
    }
    
    private static final long serialVersionUID = 9125098221702982207L;
}
