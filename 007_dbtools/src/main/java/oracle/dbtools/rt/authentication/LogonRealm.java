package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.HTMLTranslatable;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestPaths;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * A realm is chosen by its short id in the r query parameter, for example sign-on?r=oc selects
 * OAUTH_CLIENTS.
 */
public enum LogonRealm implements Serializable {
    /**
     * NONE is the fallback for missing or unknown ids, and logon and logoff reject it with a bad
     * request.
     */
    NONE ( "no",  "", null),
    OAUTH_APPROVALS ( "oa",  null, Messages.APPROVE_ACCESS_HTML),
    OAUTH_CLIENTS ( "oc", "ui/oauth2/clients/", Messages.MANAGE_CLIENTS_HTML, "OAuth Client Developer", "OAuth2 Client Developer");

    private static class Messages {
      private static final TranslatableMessage APPROVE_ACCESS = //
          new TranslatableMessage(ResourceTemplateMessages.class, "LogonRealm.2", //
              "An application would like to access some of your data, sign in to review and approve access");
      private static final HTMLTranslatable APPROVE_ACCESS_HTML = HTMLTranslatable.builder() //
          .prefix("<div class='ui-state-highlight ui-corner-all'><p><span style='float: left; margin-right: .7em;' class='ui-icon ui-icon-info'></span>") //
          .text(APPROVE_ACCESS) //
          .suffix("</p></div>") //
          .build();

      private static final TranslatableMessage MANAGE_CLIENTS = //
          new TranslatableMessage(ResourceTemplateMessages.class, "LogonRealm.3", //
              "Sign in to manage your registered applications");
      private static final HTMLTranslatable MANAGE_CLIENTS_HTML = HTMLTranslatable.builder() //
          .prefix("<div class='ui-state-highlight ui-corner-all'><p><span style='float: left; margin-right: .7em;' class='ui-icon ui-icon-info'></span>") //
          .text(MANAGE_CLIENTS) //
          .suffix("</p></div>") //
          .build();
    }

    private final String defaultStartPath;
    private final String id;
    private final Translatable message;
    private final Iterable<String> requiredRoles;
    private final SecurityConfig securityConfig;

    /**
     * Filled by the static block at the end, which runs after all constants exist. Ids must be
     * unique, or a later realm replaces an earlier one.
     */
    private static final Map<String, LogonRealm> BY_ID = new HashMap<String, LogonRealm>(LogonRealm.values().length);
    private static URITemplate LOGGED_OFF = realmTemplate("signed-out");
    private static URITemplate LOGOFF = realmTemplate("sign-out");
    private static URITemplate LOGON = realmTemplate("sign-on");
    private static URITemplate LOGON_CHECK = realmTemplate("sign-on-check");
    private static final HTMLTranslatable.Builder LOGON_FAILED = HTMLTranslatable.builder() //
        .prefix("<div class='ui-state-error ui-corner-all'><p><span style='float: left; margin-right: .7em;' class='ui-icon ui-icon-alert'></span>") //
        .suffix("</p></div>");
    /**
     * {path} matches any path, so the r parameter can be read from any of the realm URLs.
     */
    private static final URITemplate PATH_TEMPLATE = realmTemplate("{path}");

    LogonRealm(String id, String defaultStartPath, Translatable message, String... requiredRoles) {
      this.id = id;
      this.defaultStartPath = defaultStartPath;
      this.message = message;
      this.requiredRoles = Iterables.iterable(requiredRoles);
      // Each realm's session config requires a secure and authenticated session that is tied to
      // that realm.
      this.securityConfig = new SecurityConfig(SecurityConstraint.SECURE_AND_AUTHENTICATED, AuthenticationRealm.SESSION, this);
    }

    /**
     * Determine if {@code principal} grants permission to access the endpoints
     * associated with this logon realm.
     * 
     * @param principal logon principal
     * @return {@link AuthenticationStatus#VALID} if {@code principal} is allowed
     *         authenticated access, {@link AuthenticationStatus#NOT_AUTHORIZED} if
     *         {@code principal} does not grant access to this logon realm
     */
    public AuthenticationStatus authorize(CompoundPrincipal principal) {
      // A realm that lists no roles admits every authenticated principal. With roles listed, any
      // single matching role is enough.
      if (NullOrEmpty.nullOrEmpty(requiredRoles)) {
        return AuthenticationStatus.VALID;
      }

      RoleMappers roleMapper = ServiceLocator.acquire(RoleMappers.class);
      for (String requiredRole : requiredRoles) {
        if (roleMapper.isPrincipalInRole(principal, requiredRole)) {
          return AuthenticationStatus.VALID;
        }
      }

      return AuthenticationStatus.NOT_AUTHORIZED;
    }

    /**
     * The identifier associated with <em>this</em> {@link LogonRealm}.
     * 
     * @return the identifier
     */
    public String id() {
      return id;
    }

    /**
     * Invalidate authentication associated with <em>this</em> logon
     * {@link LogonRealm}.
     * 
     * @param request the request
     * @return {@link WebException} handler short-circuit
     */
    public WebException logoff(RequestEntity request) {
      if (NONE == this) {
        return WebException.badRequest();
      }

      SessionState session = SessionState.session(request);
      // With no session there is nothing to end. The user is sent to the default start path, or to
      // the base URL when that default is null.
      if (session == null) {
        if (defaultStartPath == null) {
          return RedirectException.temporaryRedirect(request.base());
        }

        return RedirectException.temporaryRedirect(defaultStartPath);
      }

      if (!session.authenticated()) {
        return RedirectException.temporaryRedirect(session.startPath());
      }

      // The start path is read before the session is invalidated, because it is lost afterwards. A
      // new unauthenticated session then carries it to the signed-out page.
      String startPath = session.startPath();
      RedirectException redirect = RedirectException.temporaryRedirect(LOGGED_OFF.encode("id", id));
      Requests.invalidateSession(request);
      return PreLogonState.preLogonState(request, redirect, this, startPath, null);
    }

    /**
     * Gain authenticated access to <em>this</em> completing the authentication pre
     * logon prompt interaction.
     * 
     * @param request the request
     * @return {@link WebException} handler short-circuit
     */
    public WebException logon(RequestEntity request) {
      if (NONE == this) {
        return WebException.badRequest();
      }

      AuthenticationService auth = ServiceLocator.acquire(AuthenticationService.class);
      // The authentication force flag is removed so that the post-logon redirect does not trigger
      // authentication again.
      String referrer = SessionState.removeAuthenticationForceFlag(referrer(request));
      LogonFormCredentials cb = new LogonFormCredentials(request);
      // Only a secure channel is needed here, not an existing authenticated session, because this
      // request is what creates one.
      SecurityConfig securityConfig = new SecurityConfig(SecurityConstraint.SECURE, AuthenticationRealm.LOGON, this);
      AuthenticationResult result = auth.authenticate(securityConfig, cb);
      // A valid result whose first principal is anonymous still counts as a failure.
      if (result.isValid() && hasUserPrincipal(result)) {
        return logonSuccessful(result, referrer);
      }

      return notAuthorized(request, result.status());
    }

    /**
     * 401 - not authorized
     * 
     * @param request the request
     * @param authStatus the authentication status
     * 
     * @return {@link WebException} handler short-circuit
     */
    public WebException notAuthorized(RequestEntity request, AuthenticationStatus authStatus) {
      // authStatus is not used, so every failure produces the same plain 401 response.
      return WebException.notAuthorized();
    }

  public SecurityConfig securityConfig() {
    return securityConfig;
  }

  /**
   * Default path to navigate to upon sign out.
   * 
   * @return the default start path, may be {@code null}
   */
  String defaultStartPath() {
    return defaultStartPath;
  }

    Translatable message() {
      return message;
    }

    private HTMLTranslatable logonFailedMessage() {
      TranslatableMessage text = new TranslatableMessage(ResourceTemplateMessages.class, "LogonRealm.0", "Invalid Login Credentials");
      return LOGON_FAILED.text(text).build();
    }

    private WebException logonSuccessful(AuthenticationResult result, String referrer) {
      return RedirectException.temporaryRedirect(referrer).session(session(result));
    }

    /**
     * The user goes back to the start path stored in the session, or to the base URL. The result
     * is made relative to base.
     */
    private String referrer(RequestEntity request) {
      String referrer = request.base();
      String text = SessionState.startPath(request);
      if (text != null) {
        referrer = text;
      }

      String relativePath = URIs.relativeTo(request.base(), referrer);
      return relativePath;
    }

    private Map<String, Object> session(AuthenticationResult result) {
      Map<String, Object> session = new LinkedHashMap<>();
      // The authenticated SessionState is carried over under the same key that sessions use. If
      // the result holds none, null is stored.
      SessionState state = (SessionState) result.context().get("_com.oracle.al");
      session.put("_com.oracle.al", state);
      return session;
    }

    /**
     * Determine if the first {@link Principal} in {@code principals} is something
     * other than an {@link AnonymousPrincipal}.
     * 
     * @param principals the target
     * @return {@code true} if {@code principals} is not empty and its first
     *         {@link Principal} is not an {@link AnonymousPrincipal}
     */
    public static boolean hasUserPrincipal(Iterable<Principal> principals) {
      // Only the first principal is checked. Null or empty input gives false.
      boolean hasPrincipal = !NullOrEmpty.nullOrEmpty(principals);
      if (hasPrincipal) {
        Principal p = Iterables.first(principals);
        hasPrincipal = !(p instanceof AnonymousPrincipal);
      }

      return hasPrincipal;
    }

    /**
     * Determine the logon realm associated with {@code request}, ie,
     * {@code /sign-on?r=oc}
     * 
     * @param request the logon request
     * @return the logon realm, never {@code null} {@link LogonRealm#NONE} is
     *         returned if {@code request} does not carry a known logon realm
     *         identifier
     */
    public static LogonRealm realm(RequestPaths request) {
      String path = request.path();
      // ie, {path}?r={id}
      Map<String, String> params = PATH_TEMPLATE.decode(path);
      String id = params.get("id");
      // ie, /sign-on?r=oc
      if (id != null) {
        return realm(id);
      }

      return NONE;
    }

    /**
     * Unknown ids, and null ones, map to NONE, never to null.
     */
    public static LogonRealm realm(String id) {
      LogonRealm realm = BY_ID.get(id);
      if (realm == null) {
        return NONE;
      }

      return realm;
    }

    static URITemplate loggedOffTemplate() {
      return LOGGED_OFF;
    }

    static URITemplate logoffTemplate() {
      return LOGOFF;
    }

    static URITemplate logonCheckTemplate() {
      return LOGON_CHECK;
    }

    static URITemplate logonTemplate() {
      return LOGON;
    }

    private static URITemplate realmTemplate(String path) {
      // For example, "sign-on" becomes the template sign-on?r={id}.
      return URITemplates.uriTemplate(path + "?r={id}");
    }

    static {
      for (LogonRealm realm : LogonRealm.values()) {
        BY_ID.put(realm.id, realm);
      }
    }
}
