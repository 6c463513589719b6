/*
 * Carries a redirect as an exception: when serviced it sets the stored status code and a Location
 * header holding the target path. temporaryRedirect builds one with status 302 Found. The message
 * passed to the superclass is the inherited REDIRECT constant.
 */
package oracle.dbtools.oauth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Signals that the response should redirect the client to another location.
 */
public class RedirectException extends ServletResponseException {

  private static final long serialVersionUID = -3526685227444116777L;
  
  private final String redirectURI;
  
  private static final int FOUND = 302;
  
  public RedirectException(int statusCode, String path)
  {
    // The status is kept by the superclass and read back through statusCode() when the response is
    // written.
    super(statusCode, REDIRECT);
    this.redirectURI = path;
  }

  @Override
  public boolean service(ServletRequest request,
                         ServletResponse response) throws ServletException, IOException
  {
    HttpServletResponse resp = (HttpServletResponse)response;
    // Writes status and Location only; no body is produced here.
    resp.setStatus(statusCode());
    resp.setHeader(HttpHeader.LOCATION.text(), redirectURI);
    return false;
  }
  
  /**
   * Uses 302, e.g. temporaryRedirect("/oauth/x") yields status 302 with Location /oauth/x.
   */
  public static RedirectException temporaryRedirect(String path){
    return new RedirectException(FOUND, path);
  }
}
