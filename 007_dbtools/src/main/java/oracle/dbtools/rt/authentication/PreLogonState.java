/*
 * Holds the sign-on message shown before authentication, stored as the state of an unauthenticated
 * SessionState under "_com.oracle.al". preLogonState(...) reuses the instance already in the
 * request's session, or creates one and attaches a fresh session to the given redirect. It then
 * localizes the message into that instance. LogonFormHandler reads signOnMessage() when rendering
 * the sign-on page, and equality depends only on that message.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;

public class PreLogonState implements Serializable {
  /**
   * Starts empty, so a page rendered before any message is set shows nothing.
   */
  private String signOnMessage = NO_MESSAGE;

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PreLogonState other = (PreLogonState) obj;
    if (signOnMessage == null) {
      if (other.signOnMessage != null)
        return false;
    } else if (!signOnMessage.equals(other.signOnMessage))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((signOnMessage == null) ? 0 : signOnMessage.hashCode());
    return result;
  }

  public String signOnMessage() {
    return signOnMessage;
  }

  /**
   * Resolves the message to text once, using the request's locale preferences. A null message
   * resets the text to empty, and the method returns this for chaining.
   */
  public PreLogonState signOnMessage(Iterable<Locale> localePreference, Translatable msg) {
    if (msg == null) {
      signOnMessage = NO_MESSAGE;
    } else {
      signOnMessage = msg.toString(localePreference);
    }

    return this;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PreLogonState [signOnMessage=");
    builder.append(signOnMessage);
    builder.append("]");
    return builder.toString();
  }

  public static RedirectException preLogonState(RequestEntity request, RedirectException redirect, LogonRealm realm, String startPath, Translatable message) {
    PreLogonState preLogon = preLogonState(request);
    // Only a newly created state needs a session attached; an existing one already lives in the
    // current session and is updated in place.
    if (preLogon == null) {
      preLogon = new PreLogonState();
      Map<String, Object> session = Immutables.<String, Object> maps().builder() //
          .add("_com.oracle.al", SessionState.unauthenticatedSession(startPath, realm, preLogon)) //
          .build();
      redirect.session(session);
    }

    // An explicit message wins; otherwise the realm's own is used, e.g. MANAGE_CLIENTS_HTML for
    // OAUTH_CLIENTS. If both are null the stored text is left unchanged.
    if (message == null) {
      message = realm.message();
    }

    if (message != null) {
      preLogon.signOnMessage(LocalePreference.preference(request), message);
    }
    return redirect;
  }

  private static PreLogonState preLogonState(RequestEntity request) {
    PreLogonState preLogon = null;
    SessionState sessionState = SessionState.session(request);
    if (sessionState != null) {
      Serializable state = sessionState.state();
      if (state instanceof PreLogonState) {
        preLogon = (PreLogonState) state;
      }
    }
    return preLogon;
  }

  private static final String NO_MESSAGE = "";
  private static final long serialVersionUID = -1730023011519015816L;
}
