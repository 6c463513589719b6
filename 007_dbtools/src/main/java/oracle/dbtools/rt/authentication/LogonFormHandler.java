/*
 * Serves the sign-on page for GET sign-on?r={id}, filling sign-on.html with the request base,
 * realm id, session CSRF token and an optional sign-on message. A session must already exist,
 * normally the pre-logon one attached by PreLogonState; without one the request is refused as not
 * authorized. The rendered response is marked uncacheable.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

@Service(provides = ResourceDispatcher.class)
public class LogonFormHandler extends TemplateRequestHandler {
  public LogonFormHandler() {
    super(META_DATA, TEMPLATE);
  }

  @Override
  protected Map<String, String> values(RequestEntity request) {
    LogonRealm realm = LogonRealm.realm(request);
    SessionState sessionState = SessionState.session(request);
    // Without a session there is no CSRF token to embed, and the sign-on-check POST validates one.
    // notAuthorized returns a plain 401 whatever status is passed.
    if (sessionState == null) {
      throw realm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
    }

    Map<String, String> values = META_DATA.uriTemplate().decode(request.path());
    values.put("base", request.base());
    values.put("logon-realm", realm.id());
    values.put("csrf-token", sessionState.csrfToken());

    Serializable state = sessionState.state();
    // Only a PreLogonState carries a message; any other session state, including an authenticated
    // one, leaves the message slot empty.
    if (state instanceof PreLogonState) {
      PreLogonState preLogon = (PreLogonState) state;
      values.put("sign-on-message", spacer(preLogon.signOnMessage()));
    } else {
      values.put("sign-on-message", "");
    }

    return values;
  }

  @Override
  protected Entity response(RequestEntity request) throws IOException {
    Entity response = super.response(request);
    return Entities.merge(response, Entities.headers("Cache-Control", "no-store", "Cache-Control", "no-cache", "Pragma", "no-cache"));
  }

  private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData //
      .builder(LogonRealm.logonTemplate(), HttpMethod.GET) //
      .securityConfig(SecurityConfigs.SECURE) //
      .build();
  private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "sign-on.html", "sign-on-message");

  /**
   * Wraps a non-empty message in a padded div, so "Hi" becomes <div>&nbsp;Hi&nbsp;</div>; null or
   * empty gives "".
   */
  private String spacer(String msg) {
    StringBuilder b = new StringBuilder();
    if (!NullOrEmpty.nullOrEmpty(msg)) {
      b.append("<div>&nbsp;");
      b.append(msg);
      b.append("&nbsp;</div>");
    }
    return b.toString();
  }
}
