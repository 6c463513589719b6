package oracle.dbtools.oauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.http.auth.CallbackHandlerBase;

/**
 * Answers the name and password callbacks with the resource owner's credentials, the
 * {@value #USERNAME_FIELD} and {@value #PASSWORD_FIELD} fields of the token request (RFC 6749,
 * section 4.3.2); a missing field answers null.
 */
class ResourceOwnerCredentialsHandler extends CallbackHandlerBase {
  static final String USERNAME_FIELD = "username";
  static final String PASSWORD_FIELD = "password";

  ResourceOwnerCredentialsHandler(CallbackHandler parent) {
    super(parent);
  }

  @Override
  protected boolean handle(Callback callback) {
    if (callback instanceof NameCallback) {
      ((NameCallback) callback).setName(field(USERNAME_FIELD));
      // Counts as answered even when the field is missing and the name is null.
      return true;
    }
    if (callback instanceof PasswordCallback) {
      final String password = field(PASSWORD_FIELD);
      ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
      return true;
    }
    // Any other callback is left unanswered here.
    return false;
  }

  private String field(String name) {
    final HttpServletRequestCallback request = new HttpServletRequestCallback();
    // The request comes from the parent's callback; with no request at hand, every field is null.
    return callback(request) && request.getRequest() != null ? request.getRequest().getParameter(name) : null;
  }
}
