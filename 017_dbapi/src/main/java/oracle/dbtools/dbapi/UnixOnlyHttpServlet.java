package oracle.dbtools.dbapi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;

/**
 * This class rejects requests if the operating system is not "Unix/Linux".
 */

public class UnixOnlyHttpServlet extends HttpServlet 
{
  private static final long serialVersionUID = -3794381063405977745L;

  /**
   * The check runs on every request before normal method dispatch.
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
  {
    // Compare java IO line separator to confirm the file system is unix-like.
    if (!System.lineSeparator().equals("\n"))
    {
      // The reason is keyed "request". Its text comes from the bundle, with the generic default
      // used if the key is absent.
      Reason[] reasons = { Reason.reason(DBAPIConstants.REASON_REQUEST,
          new TranslatableMessage(DBAPIMessages.class, DBAPIMessages.OperatingSystemNotSupported,
              DBAPIConstants.REASON_REQUEST_DEFAULT, new Object[0])) };
      throw new ServiceUnavailableException(reasons);
    }
    // Reached only when the separator is "\n". A "\r\n" system always gets the service-unavailable
    // error.
    super.service(req, resp);
  }
}
