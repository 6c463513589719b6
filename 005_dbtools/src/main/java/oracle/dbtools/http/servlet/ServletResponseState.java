package oracle.dbtools.http.servlet;

import java.util.Collection;

import oracle.dbtools.common.http.StatusLine;

public interface ServletResponseState extends StatusLine
{
  ServletResponseState addListener(ServletResponseListener listener);

  String getHeader(String key);


  Collection<String> getHeaderNames();


  Collection<String> getHeaders(String key);


  int getStatus();

  /**
   * @return true if the status could in theory have an entity.
   */
  boolean requiresResponseBody();


  /**
   * statusCode is answered by getStatus, so the two values never differ.
   */
  default int statusCode()
  {
    return getStatus();
  }

}
