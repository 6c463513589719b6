/*
 * Turns a SQLException into a ServletResponseException, choosing the type from the error code and
 * from the exception's class.
 */
package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;

public class JDBCServletResponseExceptions
{
  public static final int MAX_SESSIONS_EXCEEDED = 18;
  
  public static ServletResponseException handle(SQLException e) {
    int errorCode = SQLExceptions.getErrorCode(e);
    switch (errorCode) {
    // The error code read through SQLExceptions equals MAX_SESSIONS_EXCEEDED, so the result is a
    // ServiceUnavailableException at AUDIT level, with a database reason whose message takes no
    // arguments.
    case MAX_SESSIONS_EXCEEDED:
      return new ServiceUnavailableException(ServiceUnavailableException.AUDIT,
          e,
          Reason.reason("database",
              new TranslatableMessage(HttpMessages.class,
                  "MaxSessionsExceeded",
                  "",
                  new Object[0])));
    default:
      // Recoverable SQL errors become a ServiceUnavailableException at SERVER_ERROR level, with a
      // reason naming the driver's own getErrorCode value; any other error becomes an
      // InternalServerException.
      if (e instanceof SQLRecoverableException)
        return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR,
            e,
            Reason.reason("database",
                new TranslatableMessage(HttpMessages.class,
                    "DatabaseSessionClosed",
                    "",
                    new Object[]{Integer.toString(e.getErrorCode())})));
      else
        return new InternalServerException(e);
    }
  }
}
