/*
 * Bad-request error built from a SQLServletError. When a cause is given, its message becomes the
 * problem's cause text and the throwable is attached to the problem instance. The problem also
 * carries a "request" reason built from the DisabledServletNotAvailable message.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.restsql.util.VersionUtil;

public class SQLServletBadRequestException extends BadRequestException {


  private static final long serialVersionUID = -1156812775572762399L;

  private static final TranslatableMessage ERROR_SERVICE_DISABLED =
      new TranslatableMessage(SQLMessages.class, "DisabledServletNotAvailable", "",
          new Object[] {"restEnabledSql.active", "defaults", VersionUtil.getVersion().getProductName()});

  private static final String REQUEST = "request";

  SQLServletBadRequestException(SQLServletError error) {

    this(error, null);
  }

  SQLServletBadRequestException(SQLServletError error, Throwable cause) {

    super(error.asProblemInstance(e -> configureCause(e, cause)).exception(cause).reason(Reason.reason(REQUEST, ERROR_SERVICE_DISABLED)).build());

  }

  /**
   * A null cause leaves the bundle's default cause text untouched; a cause with no message falls
   * back to its class name, so new IOException() yields "java.io.IOException".
   */
  private static void configureCause(ProductErrorMessages.Builder errorMessage, Throwable cause) {
    if (cause != null) {
      String msg = cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage();
      errorMessage.cause(msg);
    }
  }
}
