/*
 * Handles GET sign-out?r={id} by always throwing the WebException built by LogonRealm.logoff. That
 * is a bad request for NONE and otherwise a redirect; for an authenticated session it also
 * invalidates the session and targets the signed-out page.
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
public class LogoffHandler extends RequestHandler {
  public static final String URI = "sign-out";

  public LogoffHandler() {
    super(META_DATA);
  }

  @Override
  protected Entity get(RequestEntity request) throws IOException {
    LogonRealm realm = LogonRealm.realm(request);
    // Thrown rather than returned, because this exception is the handler short-circuit that
    // carries the response.
    throw realm.logoff(request);
  }

  private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData //
      .builder(LogonRealm.logoffTemplate(), HttpMethod.GET) //
      .securityConfig(SecurityConfigs.SECURE) //
      .build();
}
