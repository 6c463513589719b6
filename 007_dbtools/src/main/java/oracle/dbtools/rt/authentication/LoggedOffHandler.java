/*
 * Renders the signed-out.html page for GET requests matching signed-out?r={id}, which is where
 * LogonRealm.logoff redirects after invalidating an authenticated session. values() gives the
 * template the decoded URI variables, the request base, and a start path. The start path comes
 * from the current session or, if there is none, from the logon realm's default.
 */
package oracle.dbtools.rt.authentication;

import java.util.Map;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

@Service(provides = ResourceDispatcher.class)
public class LoggedOffHandler extends TemplateRequestHandler {
  public LoggedOffHandler() {
    super(META_DATA, TEMPLATE);
  }

  @Override
  protected Map<String, String> values(RequestEntity request) {
    SessionState sessionState = SessionState.session(request);
    Map<String, String> values = META_DATA.uriTemplate().decode(request.path());
    values.put("base", request.base());
    // Without a session the realm is resolved from the r parameter. A missing or unknown id gives
    // NONE, whose default start path is empty, and OAUTH_APPROVALS has a null default.
    if (sessionState == null) {
      LogonRealm realm = LogonRealm.realm(request);
      values.put("start-path", realm.defaultStartPath());
    } else {
      values.put("start-path", sessionState.startPath());
    }

    return values;
  }

  private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData //
      .builder(LogonRealm.loggedOffTemplate(), HttpMethod.GET) //
      .securityConfig(SecurityConfigs.SECURE) //
      .build();
  private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "signed-out.html");
}
