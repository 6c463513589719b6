/*
 * Answers header callbacks by first obtaining the servlet request from the handler chain and then
 * copying every value of the named header into the callback.
 */
package oracle.dbtools.http.auth;

import java.util.Collections;
import java.util.Enumeration;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;

class HttpHeaderHandler
  extends CallbackHandlerBase
{
  HttpHeaderHandler(CallbackHandler parent)
  {
    super(parent);
  }
  
  @Override
  protected boolean handle(Callback callback)
  {
    if (callback instanceof HeaderCallback) {
      HttpServletRequestCallback request = new HttpServletRequestCallback();
      if (callback(request)) {
        String name = ((HeaderCallback)callback).getName();
        // If the request callback cannot be answered, the header callback is left unhandled and
        // false is returned.
        Enumeration<String> values = request.getRequest().getHeaders(name);
        ((HeaderCallback)callback).setValues(Collections.list(values));
        return true;
      }
    }
    return false;
  }
}
