/*
 * Bad-request error that wraps any Throwable raised while reading or recognizing a POSTed script.
 * It uses ERROR_PARSING_SCRIPT, attaches the throwable, and puts its message in the cause text.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.http.errors.BadRequestException;

public class SQLServletParseScriptException extends BadRequestException {
  
  private static final long serialVersionUID = 8860865239559660239L;

  SQLServletParseScriptException(Throwable cause) {
    
    super( SQLServletError.ERROR_PARSING_SCRIPT.asProblemInstance(p -> configureCause(p, cause)).exception(cause).build());
  }

  /**
   * cause must be non-null here, since getMessage is called on it unchecked; a message-less cause
   * is reported by its class name.
   */
  private static void configureCause(ProductErrorMessages.Builder errorMessage, Throwable cause) {
        String msg = cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage();
        errorMessage.cause(msg);
   }


}
