/*
 * Service-unavailable error thrown by SQLServlet.service when restEnabledSql.active is off. It is
 * built from SERVICE_DISABLED, whose action names that setting. A "request" reason is added that
 * formats DisabledServletNotAvailable with the setting name, "defaults" and the product name.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.restsql.util.VersionUtil;

public class SQLServletDisabledException extends ServiceUnavailableException {

  private static final long serialVersionUID = -534577017485701933L;

  /**
   * The product name is looked up once, when the class is loaded.
   */
  private static final TranslatableMessage ERROR_SERVICE_DISABLED =
      new TranslatableMessage(SQLMessages.class, "DisabledServletNotAvailable", "",
          new Object[] {"restEnabledSql.active", "defaults", VersionUtil.getVersion().getProductName()});

  private static final String REQUEST = "request";

  SQLServletDisabledException() {
    super(SQLServletError.SERVICE_DISABLED.asProblemInstance().reason(Reason.reason(REQUEST, ERROR_SERVICE_DISABLED)).build());
  }

}
