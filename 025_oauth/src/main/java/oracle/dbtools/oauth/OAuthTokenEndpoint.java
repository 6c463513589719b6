/*
 * Implements the OAuth2 token endpoint: an authenticated client POSTs form fields and receives a
 * JSON token response. doPost resolves the client from the remote user, copies the form into a
 * TokenRequest and dispatches on grant_type to one of four grant handlers. The password and
 * client-credentials handlers authenticate a principal, check it against every scope the client
 * declares, and find or create an approval; the authorization-code and refresh handlers look up a
 * stored session by token, check that its approval belongs to this client, and always delete that
 * session afterwards. All paths end in generateTokens, which records a new user session with fresh
 * access and refresh tokens and renders the JSON.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches( @PathTemplate(value="/oauth/token"
                          ,methods="POST"
                          ,requiresPrivilege=OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE
                          ,authSchemes=HTTPAuthenticationScheme.BASIC))
public class OAuthTokenEndpoint extends HttpServlet {
  /**
   * Supplies a new access/refresh token pair each time a grant succeeds.
   */
  private final AccessTokensFactory accessTokensFactory;
  private final Authenticators      authenticators;
  private final Log                 LOG;
  private final RoleBasedPrincipals principals;
  /**
   * Stores clients, approvals and user sessions; every grant reads from or writes to it.
   */
  private final OAuthProvider       provider;
  private final HttpRequests        requests;
  
  @Inject
  public OAuthTokenEndpoint(Log log, HttpRequests requests, Authenticators authenticators, RoleBasedPrincipals principals, AccessTokensFactory accessTokensFactory, OAuthProvider provider) {
    this.LOG = log;
    this.requests = requests;
    this.authenticators = authenticators;
    this.principals = principals;
    this.provider = provider;
    this.accessTokensFactory = accessTokensFactory;
  }
  
  /**
   * Matched against the grant_type form value after upper-casing, e.g. "refresh_token" becomes
   * REFRESH_TOKEN.
   */
  public enum GrantType {
    AUTHORIZATION_CODE
  , CLIENT_CREDENTIALS 
  , PASSWORD
  , REFRESH_TOKEN
  }
  
  /**
   * Privilege a caller must hold to reach this endpoint and the reset endpoint, as named in both
   * dispatch annotations.
   */
  public static final String CLIENT_APP_PRIVILEGE = "oracle.dbtools.oauth.client.application";
  
/**
 * The client has already been authenticated with HTTP Basic by dispatch, so getRemoteUser gives
 * its identifier. Only grant_type is required; the other fields may be null and each grant handler
 * uses the ones it needs.
 */
@Override
public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletResponseException {
  final String clientIdentifier = request.getRemoteUser();
  try {
    TokenRequest tokenRequest = new TokenRequest();
    tokenRequest.client = provider.getClientFromIdentifier(clientIdentifier, request);
    FormFields formFields = new FormFields(request);
    String text = formFields.getRequiredField("grant_type");
    // Locale.ROOT keeps upper-casing independent of the server locale.
    tokenRequest.grantType = GrantType.valueOf(text.toUpperCase(Locale.ROOT));
    text = formFields.get("code");
    tokenRequest.code = text;
    text = formFields.get("redirect_uri");
    tokenRequest.redirectUri = text;
    text = formFields.get("username");
    tokenRequest.username = text;
    text = formFields.get("password");
    if(text!=null){
      tokenRequest.password = text.toCharArray();
    }
    text = formFields.get("scope");
    if(text!=null){
      // scope is split on spaces, e.g. "read write" becomes the list [read, write].
      tokenRequest.scopes = Arrays.asList(Text.spaceDelimited(text));
    }
    text = formFields.get("refresh_token");
    tokenRequest.refreshToken = text;
    
    final String jsonResponse;
    // Each case returns the finished JSON body; any failure in a handler is thrown as a
    // ServletResponseException and nothing is written here.
    switch(tokenRequest.grantType) {
      case PASSWORD:
        jsonResponse = resourceOwnerCredentials(tokenRequest, request);
        break;
      case REFRESH_TOKEN:
        jsonResponse = refreshToken(tokenRequest);
        break;
      case AUTHORIZATION_CODE:
        jsonResponse = authorizationCode(tokenRequest);
        break;
      case CLIENT_CREDENTIALS:
        jsonResponse = clientCredentials(tokenRequest, request);
        break;
      default:
        throw new ServiceUnavailableException();
    }
    // Output errors after a grant succeeded surface as an internal server error.
    try {
      response.setContentType("application/json");
      response.getWriter().print(jsonResponse);
      response.flushBuffer();
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  } catch (MissingFormFieldException e) {
    // Only grant_type is read with getRequiredField, so this reports a missing grant_type as an
    // invalid request naming that field.
    throw OAuthException.invalidRequest(e, e.missingField());
  } 
}

/**
 * Creates a new access/refresh pair and stores it as a user session tied to the approval and
 * principal; the returned session id is used only for logging.
 */
private AccessTokens assignTokens(OAuthApproval approval, RoleBasedPrincipal principal) throws ServletResponseException {
  final AccessTokens tokens             = accessTokensFactory.accessAndRefreshTokens();
  BigDecimal         tokenID            = provider.createUserSession(approval, tokens, principal);
  if(LOG.isLoggable(Level.FINE)){
    LOG.fine("Created OAuth2 user session: " + tokenID + " for approval request with id : " + approval.getId());
  }
  return tokens;
}

/**
 * Exchanges an authorization code for tokens. The code is looked up as an AUTH_CODE token; no
 * match, no approval, or an approval of another client all end in invalid_grant.
 */
private String authorizationCode(TokenRequest tokenRequest) throws ServletResponseException {
  Pair<Session, OAuthApproval> pair = provider.sessionAndApprovalByToken(tokenRequest.code, AccessTokens.TokenType.AUTH_CODE);
  if(pair==null){
    if(LOG.isLoggable(Level.FINE)){
      LOG.fine("No session found for specified token");
    }
    throw OAuthException.invalidGrant();
  }
  Session session = pair.first();
  OAuthApproval approval = pair.second();
  try{
    // A token of another client's approval is refused as one with no session.
    if(approval==null || tokenRequest.client.dbId.compareTo(approval.getClientId())!=0){
      if(LOG.isLoggable(Level.FINE)){
        LOG.fine("No session found for specified token");
      }
      throw OAuthException.invalidGrant();
    }
    // The user is restored from the state string stored with the session, not from the current
    // request.
    return generateTokens(approval, principals.fromString(session.getState()), tokenRequest.grantType);
  }finally {
    // Runs on success and on failure, so the session behind a code is deleted after the first
    // attempt and the same code cannot be exchanged again; only ids above zero are deleted.
    if(session!=null && session.getId().compareTo(BigDecimal.ZERO)>0) {
      provider.deleteUserSession(session.getId());
      if(LOG.isLoggable(Level.FINE)){
        LOG.fine("Revoked OAuth2 user session: " + session.getId() + " for approval request: " + approval);
      }
    }
  }
}

/**
 * Delegates the role check to the scope itself.
 */
private boolean authorizeScope(RoleBasedPrincipal principal, Scope scope){
  boolean authorized = scope.authorized(principal);
  return authorized;
}

/**
 * Every scope must pass; the loop stops at the first refusal, and an empty collection authorizes.
 */
private boolean authorizeScopes(RoleBasedPrincipal principal, Collection<Scope> scopes){
  boolean authorized = true;
  for(Scope scope : scopes) {
    authorized = authorizeScope(principal, scope);
    if(!authorized)
      break;
  }
  return authorized;
}

/**
 * Only clients registered for the client-credentials flow may use it; otherwise invalid_grant is
 * thrown before any scope check.
 */
private String clientCredentials(TokenRequest tokenRequest, HttpServletRequest request) throws ServletResponseException {
  OAuthClient client = tokenRequest.client;
  if(!client.authFlow.equals(OAuthProviderImpl.AuthFlow.CLIENT_CRED)) {
    throw OAuthException.invalidGrant();
  }

  // The client itself is the principal here, taken from the authenticated request, and it must
  // satisfy every scope the client declares or invalid_scope is thrown.
  RoleBasedPrincipal clientRoles = HttpServletRequestPrincipal.principal(request);
  verifyClientAccess(clientRoles, client.scopes);

  /* Check for approval or create it */
  OAuthApproval approval = provider.checkForExistingApproval(client.clientId, client);
  // A null status means no approval exists yet, and one is created already APPROVED with the
  // client id standing as the user.
  if(approval.status==null){
    approval = provider.createApproval(null, client.clientId, client, OAuthProviderImpl.Status.APPROVED);
  }
  
  return generateTokens(approval, clientRoles, tokenRequest.grantType);
}
/**
 * Reads the arguments as alternating name and value, e.g. ("access_token", "x", "refresh_token",
 * null) yields {"access_token":"x"} because null values are dropped.
 */
private String generateTokenResponse(Object... parameters){
  JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
  for(int i=0;i<parameters.length;i++) {
    String name = (String) parameters[i];
    i++;
    Object value = parameters[i];
    if(value!=null){
      json.p(name, value);
    }
  }
  StringWriter text = new StringWriter();
  JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
  return text.toString();
}

/**
 * Every grant ends here, so each successful request creates a new user session and a new token
 * pair.
 */
private String generateTokens(OAuthApproval approval, RoleBasedPrincipal principal, GrantType grantType) throws ServletResponseException {
  final AccessTokens tokens            = assignTokens(approval, principal);
  String             accessToken       = tokens.accessToken(); 
  String             refreshToken      = tokens.refreshToken();
  final Object[]     accessKeyValues;
  
  // Client-credentials responses leave out refresh_token even though a refresh token is created
  // and stored with the session.
  if(grantType.equals(GrantType.CLIENT_CREDENTIALS)){
    accessKeyValues = new Object[]{ "access_token",  accessToken
                                  , "token_type",    "bearer"
                                  , "expires_in"   , tokens.accessDurationInSeconds() };
  }else{
    accessKeyValues = new Object[]{ "access_token",  accessToken
                                  , "token_type",    "bearer"
                                  , "expires_in"   , tokens.accessDurationInSeconds()
                                  , "refresh_token", refreshToken };
  }
  
  final String                json = generateTokenResponse(accessKeyValues);
  return json;
}

/**
 * Authenticates the resource owner for the password grant; failure is reported as an invalid
 * request naming username and password.
 */
private RoleBasedPrincipal getPrincipal(HttpServletRequest request) throws ServletResponseException {
  // The Cookie and Authorization headers are stripped first, so the client's own Basic credentials
  // and any cookie session take no part in authenticating the resource owner.
  final HttpServletRequest   cauthRequest = requests.modify(request).removeHeaders(HttpHeader.COOKIE, HttpHeader.AUTHORIZATION).build();
  final CallbackHandler      handler      = new ResourceOwnerAuthentication(cauthRequest);
  final AuthenticationResult authResult   = authenticators.authenticate(handler);
  if(authResult.isValid()){
    RoleBasedPrincipal principal = principals.principal(authResult);
    return principal;
  }else{
    throw OAuthException.invalidRequest("username, password");
  }
}

/**
 * Exchanges a refresh token for a new pair; the token must match a REFRESH session whose approval
 * belongs to the calling client, else invalid_grant.
 */
private String refreshToken(TokenRequest tokenRequest) throws ServletResponseException {
  Pair<Session, OAuthApproval> pair = provider.sessionAndApprovalByToken(tokenRequest.refreshToken, AccessTokens.TokenType.REFRESH);
  if(pair==null){
    if(LOG.isLoggable(Level.FINE)){
      LOG.fine("No session found for specified token");
    }
    throw OAuthException.invalidGrant();
  }
  Session session = pair.first();
  OAuthApproval approval = pair.second();
  try{
    // A token of another client's approval is refused as one with no session.
    if(approval==null || tokenRequest.client.dbId.compareTo(approval.getClientId())!=0){
      if(LOG.isLoggable(Level.FINE)){
        LOG.fine("No session found for specified token");
      }
      throw OAuthException.invalidGrant();
    }
    return generateTokens(approval, principals.fromString(session.getState()), tokenRequest.grantType);
  }finally {
    // The old session is deleted whether or not new tokens were issued, so each refresh token
    // works at most once.
    if(session!=null && session.getId().compareTo(BigDecimal.ZERO)>0) {
      provider.deleteUserSession(session.getId());
      if(LOG.isLoggable(Level.FINE)){
        LOG.fine("Revoked OAuth2 user session: " + session.getId() + " for approval request: " + approval);
      }
    }
  }
}

/**
 * Password grant: the authenticated user must satisfy all of the client's scopes, and the approval
 * is keyed by the submitted username.
 */
private String resourceOwnerCredentials(TokenRequest tokenRequest, HttpServletRequest request) throws ServletResponseException {
  OAuthClient client = tokenRequest.client;
  RoleBasedPrincipal principal = getPrincipal(request);
  /* Verify users access */
  if(authorizeScopes(principal, client.scopes)){
    // A missing approval is created as APPROVED; an existing one with any other status leads to
    // access_denied below.
    OAuthApproval approval = provider.checkForExistingApproval(tokenRequest.username, client);
    if(approval.getStatus()==null) {
      approval = provider.createApproval(null, tokenRequest.username, client, OAuthProviderImpl.Status.APPROVED);
    }
    if(approval.getStatus()==OAuthProviderImpl.Status.APPROVED) {
      /* Assign our id and access tokens */
      String tokens = generateTokens(approval, principal, tokenRequest.grantType);
      return tokens;
     }else{
      throw OAuthException.accessDenied();
    }
  }else{
    if(LOG.isLoggable(Level.FINE)){
      LOG.fine("Principal is not authorized to access the scopes the client requires");
    }
    throw OAuthException.accessDenied();
  }
}

/**
 * Turns a failed scope check into invalid_scope, the error used by the client-credentials grant.
 */
private void verifyClientAccess(RoleBasedPrincipal principal, Set<Scope> scopes) throws ServletResponseException {
  boolean authorized = authorizeScopes(principal, scopes);
  if(!authorized){
    throw OAuthException.invalidScope();
  }
}

/**
 * Mutable holder filled field by field in doPost and passed to the grant handlers; the private
 * constructor still lets the enclosing class create it.
 */
class TokenRequest {
            OAuthClient   client;
  
            String        code;
  
            GrantType     grantType;
  
            char[]        password;
  
            String        redirectUri;
  
            String        refreshToken;
  
  public    List<String>  scopes;
  
            String        username;

  private TokenRequest() {}
}
  
private static final long serialVersionUID = -7988539076470015219L;

}
