/*
 * Keeps one user's logon progress in the servlet session: the logon realm's id, the path where the
 * flow started, a random CSRF token, the creation time, and a serializable state that is a
 * CompoundPrincipal once the user is authenticated. Instances are built only by the two static
 * factories, and are read back from a request with session(), which looks up the attribute named
 * SESSION_ATTRIBUTE_NAME. A request path carrying the query parameter _auth_=force makes session()
 * invalidate the servlet session and return null. logonRealm(request) and startPath(request) then
 * fall back as if no session existed.
 */
package oracle.dbtools.rt.session;

import java.io.Serializable;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestPaths;
import oracle.dbtools.rt.web.Requests;

public class SessionState implements Serializable
{
  private final long         created;
  private final String       csrfToken;
  private final String       logonRealmId;
  private final String       startPath;
  /**
   * Either a CompoundPrincipal for an authenticated session or some other value for a logon still
   * in progress; authenticated() and principal() decide by its type.
   */
  private final Serializable state;

  /**
   * realm must not be null because its id is read at once; only that id is kept, and logonRealm()
   * looks the realm up again from it.
   */
  private SessionState(final String startPath, final LogonRealm realm, final Serializable state)
  {
    this.logonRealmId = realm.id();
    this.startPath = startPath;
    this.state = state;
    // Each instance gets a new random token, so two sessions built from the same arguments still
    // differ.
    this.csrfToken = Identifiers.randomIdentifier();
    this.created = System.currentTimeMillis();
  }

  public boolean authenticated()
  {
    return state instanceof CompoundPrincipal;
  }

  public String csrfToken()
  {
    return csrfToken;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final SessionState other = (SessionState) obj;
    // All five fields take part, null-safe, so equality also needs the same creation time and
    // token.
    if (created != other.created)
      return false;
    if (csrfToken == null)
    {
      if (other.csrfToken != null)
        return false;
    }
    else if (!csrfToken.equals(other.csrfToken))
      return false;
    if (logonRealmId == null)
    {
      if (other.logonRealmId != null)
        return false;
    }
    else if (!logonRealmId.equals(other.logonRealmId))
      return false;
    if (startPath == null)
    {
      if (other.startPath != null)
        return false;
    }
    else if (!startPath.equals(other.startPath))
      return false;
    if (state == null)
    {
      if (other.state != null)
        return false;
    }
    else if (!state.equals(other.state))
      return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit time into 32 bits by xoring its high and low halves.
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result + (csrfToken == null ? 0 : csrfToken.hashCode());
    result = prime * result + (logonRealmId == null ? 0 : logonRealmId.hashCode());
    result = prime * result + (startPath == null ? 0 : startPath.hashCode());
    result = prime * result + (state == null ? 0 : state.hashCode());
    return result;
  }

  public LogonRealm logonRealm()
  {
    return LogonRealm.realm(logonRealmId);
  }

  /**
   * Throws IllegalStateException for an unauthenticated session, so callers check authenticated()
   * first.
   */
  public CompoundPrincipal principal()
  {
    if (state instanceof CompoundPrincipal)
      return (CompoundPrincipal) state;

    throw new IllegalStateException();
  }
  
  public String startPath()
  {
    return startPath;
  }

  public Serializable state()
  {
    return state;
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("SessionState [logonRealmId=");
    builder.append(logonRealmId);
    builder.append(", startPath=");
    builder.append(startPath);
    builder.append(", created=");
    builder.append(created);
    builder.append(", csrfToken=");
    builder.append(csrfToken);
    builder.append(", state=");
    builder.append(state);
    builder.append("]");
    return builder.toString();
  }

  public static SessionState authenticatedSession(final String startPath, final LogonRealm realm, final CompoundPrincipal principal)
  {
    return new SessionState(startPath, realm, principal);
  }

  public static boolean authenticationRequired(final RequestPaths requestPaths)
  {
    return authenticationRequired(requestPaths.path());
  }

  private static final String REAUTH_KEY = "_auth_";

  private static final String REAUTH_VALUE = "force";

  /**
   * True only when the path's query has _auth_ exactly equal to "force": "?_auth_=force" gives
   * true, while "?_auth_=Force" or a null path gives false.
   */
  public static boolean authenticationRequired(final String requestPath)
  {
    if (requestPath != null)
    {
      final QueryString queryString = QueryString.parse(requestPath);
      final String reauth = queryString.get(REAUTH_KEY);
      if (reauth != null && REAUTH_VALUE.equals(reauth))
        return true;
    }

    return false;
  }

  /**
   * With no session, or a forced re-authentication, the realm is derived from the request itself.
   */
  public static LogonRealm logonRealm(final RequestEntity request)
  {
    final SessionState session = session(request);
    if (session != null)
      return session.logonRealm();

    return LogonRealm.realm(request);
  }

  /**
   * Drops only the _auth_=force pair and keeps other parameters, so a redirect after logon does
   * not force logon again; null gives null.
   */
  public static String removeAuthenticationForceFlag(final String path)
  {
    if (path == null)
      return null;

    final QueryString parsed = QueryString.parse(path);
    final QueryString modified = parsed.remove(REAUTH_KEY, REAUTH_VALUE);

    return modified.toString();
  }

  public static SessionState session(final RequestEntity request)
  {
    /*
     * Test for authentication force flag.
     * 
     * If present, invalidate the session and treat as if a session was not found.
     */
    if (authenticationRequired(request))
    {
      // This side effect also happens through logonRealm(request) and startPath(request), since
      // both call session().
      Requests.invalidateSession(request);
      return null;
    }
    else
    {
      // Normal operation.
      return (SessionState) Requests.sessionAttribute(request, SESSION_ATTRIBUTE_NAME);
    }
  }

  public static String startPath(final RequestEntity request)
  {
    final SessionState session = session(request);
    if (session != null)
      return session.startPath();

    return null;
  }

  /**
   * A CompoundPrincipal passed as state still makes authenticated() return true.
   */
  public static SessionState unauthenticatedSession(final String startPath, final LogonRealm realm, final Serializable state)
  {
    return new SessionState(startPath, realm, state);
  }

  /**
   * The key under which the instance is stored as a servlet session attribute.
   */
  public static final String SESSION_ATTRIBUTE_NAME = "_com.oracle.al";

  private static final long  serialVersionUID       = -4561416648997886934L;

}
