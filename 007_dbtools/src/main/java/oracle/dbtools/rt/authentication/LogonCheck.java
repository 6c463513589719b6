/*
 * Receives the sign-on form POST at sign-on-check?r={id}, with CSRF token validation turned on,
 * and always throws the result of LogonRealm.logon. That is a bad request for NONE, a redirect
 * carrying the new session when credentials are valid and name a non-anonymous user, and a 401
 * otherwise.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class LogonCheck extends RequestHandler {
  public LogonCheck() {
    super(META_DATA);
  }

  @Override
  protected Entity post(RequestEntity request) throws IOException {
    LogonRealm realm = LogonRealm.realm(request);
    throw realm.logon(request);
  }

  private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData //
      .builder(LogonRealm.logonCheckTemplate(), HttpMethod.POST) //
      .securityConfig(SecurityConfigs.SECURE) //
      .validateCSRFToken(true) //
      .build();
}
