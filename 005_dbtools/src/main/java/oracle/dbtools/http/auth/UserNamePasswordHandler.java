/*
 * Answers JAAS name and password callbacks with a fixed user name and password, and leaves every
 * other callback unanswered by returning false.
 */
package oracle.dbtools.http.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

public class UserNamePasswordHandler
  extends CallbackHandlerBase
{
  /**
   * The password array is stored as given, not copied, so later changes the caller makes to it
   * show through.
   */
  public UserNamePasswordHandler(CallbackHandler parent, String username, char[] password)
  {
    super(parent);
    this.username = username;
    this.password = password;
  }
  

  /**
   * The password is always masked, so logging the handler does not reveal it.
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("UserNamePasswordHandler [username=");
    builder.append(this.username);
    builder.append(", password=");
    builder.append("******]");
    return builder.toString();
  }
  
  @Override
  protected boolean handle(Callback callback)
  {
    if (callback instanceof NameCallback) {
      ((NameCallback)callback).setName(username);
      return true;
    }
    
    if (callback instanceof PasswordCallback) {
      ((PasswordCallback)callback).setPassword(password);
      return true;
    }
    
    return false;
  }
  
  private final char[] password;
  private final String username;
}
