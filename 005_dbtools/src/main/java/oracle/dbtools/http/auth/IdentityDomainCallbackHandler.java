/*
 * Answers identity-domain callbacks by asking the chain for the internal domain and service
 * headers and building an IdentityDomain from their values.
 */
package oracle.dbtools.http.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.headers.InternalHeaders;

class IdentityDomainCallbackHandler
  extends CallbackHandlerBase
{
  IdentityDomainCallbackHandler(CallbackHandler parent)
  {
    super(parent);
  }
  
  @Override
  protected boolean handle(Callback callback)
  {
    if (callback instanceof IdentityDomainCallback) {
      HeaderCallback domainHeader = new HeaderCallback(InternalHeaders.IDENTITY_DOMAIN);
      HeaderCallback serviceHeader = new HeaderCallback(InternalHeaders.IDENTITY_SERVICE);
      // Both header callbacks are sent to the chain together; if the chain cannot answer them, the
      // identity-domain callback is left unanswered and false is returned.
      if (callback(domainHeader,serviceHeader)) {
        String domain = domainHeader.getValue();
        String service = serviceHeader.getValue();
        IdentityDomain identityDomain = IdentityDomain.identityDomain(domain,service);
        ((IdentityDomainCallback)callback).setIdentityDomain(identityDomain);
        return true;
      }
    }
    return false;
  }
}
