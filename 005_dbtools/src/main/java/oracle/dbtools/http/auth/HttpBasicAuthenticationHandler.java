/*
 * Reads the Authorization header through the parent chain and, when a Basic value holds a usable
 * user and password, puts a handler that answers name and password callbacks in front of the
 * parent.
 */
package oracle.dbtools.http.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;

class HttpBasicAuthenticationHandler
  extends CallbackHandlerBase
{
  public HttpBasicAuthenticationHandler(CallbackHandler parent)
  {
    super(extractCredentials(parent));
  }
  
  private static CallbackHandler extractCredentials(CallbackHandler parent)
  {
    HeaderCallback authorization = new HeaderCallback(HttpHeader.AUTHORIZATION);
    // Each header value is tried in turn, and the prefix match is case-sensitive; the first usable
    // Basic value wins, otherwise the parent is returned unchanged.
    if (callback(parent,authorization)) {
      for (String value : authorization.getValues()) {
        if (value.startsWith(BASIC_PREFIX)) {
          String encoded = value.substring(BASIC_PREFIX.length()).trim();
          String decoded = Text.toString(Base64.base64ToByteArray(encoded));
          int colon = decoded.indexOf(':');
          // The split is at the first colon, so a decoded user:pw gives user and pw. A colon at
          // the end (empty password) or no colon is skipped, while a leading colon gives an empty
          // user name.
          if (colon != -1 && colon != decoded.length() - 1) {
            String username = decoded.substring(0,colon);
            char[] password = decoded.substring(colon+1).toCharArray();
            return new UserNamePasswordHandler(parent,username,password);
          }
        }
      }
    }
  
    return parent;
  }
  
  /**
   * Handles no callback itself.
   */
  @Override
  protected boolean handle(Callback callback)
  {
    return false;
  }
  
  private static final String BASIC_PREFIX = "Basic "; 
}
