/*
 * Carries an OAuth error to the client in one of two forms. service writes it as the JSON body of
 * the response, while redirect turns it into a temporary redirect to the client's redirect URI.
 * Instances come only from the static factories, each fixing the error code and its translatable
 * message. The constructor derives the HTTP status and the server-or-user classification from the
 * code alone.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;

/**
 * An OAuth error answer (RFC 6749, section 5.2): a JSON object with the error code and its
 * description, status 400, or 401 with a Basic challenge for an invalid client.
 */
public class OAuthException extends ServletResponseException {

  /**
   * The error codes, sent lower-cased.
   */
  public enum Error {
    ACCESS_DENIED
  , INVALID_CLIENT
  , INVALID_GRANT
  , INVALID_REQUEST
  , INVALID_SCOPE
  , SERVER_ERROR
  , UNAUTHORIZED_CLIENT
  }

  private final Error error;
  private final TranslatableMessage description;
  /**
   * Only invalidClient can set this; when true, service adds the WWW-Authenticate header.
   */
  private final boolean challenge;

  private OAuthException(Error error, TranslatableMessage description, Throwable cause, boolean challenge) {
    // INVALID_CLIENT maps to 401 and every other code to 400, and only SERVER_ERROR counts as a
    // server error. The reason carries the lower-cased code, so INVALID_GRANT is reported as
    // invalid_grant.
    super(error == Error.INVALID_CLIENT ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_BAD_REQUEST,
          error == Error.SERVER_ERROR ? SERVER_ERROR : USER_ERROR, cause, Reason.reason(error.name().toLowerCase(), description));
    this.error = error;
    this.description = description;
    this.challenge = challenge;
  }

  public Error error() {
    return error;
  }

  @Override
  public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    HttpServletResponse resp = (HttpServletResponse) response;
    resp.setStatus(statusCode());
    if (challenge) {
      resp.setHeader(HttpHeader.WWW_AUTHENTICATE.text(), BASIC_CHALLENGE);
    }
    resp.setContentType("application/json");
    // The description is rendered for the locales the request lists, in the order the container
    // reports them.
    List<Locale> locales = Collections.list(request.getLocales());
    JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS)
                                  .p("error", code())
                                  .p("error_description", description.toString(locales));
    PrintWriter writer = resp.getWriter();
    JSONBuilder.render(new JSONFormatter(writer), json.options(), json.build());
    // Flushes so the JSON written through the response's writer is pushed out before returning.
    writer.flush();
    return true;
  }

  /**
   * The error sent to the client's redirect URI instead (RFC 6749, section 4.1.2.1), in the
   * fragment or the query, with the client's state when there is one.
   */
  public RedirectException redirect(boolean useFragment, String redirectUri, String state) {
    List<Pair<String, String>> parameters = new ArrayList<>();
    parameters.add(Pair.pair("error", code()));
    // Unlike service, this renders the description with toString and no locale list.
    parameters.add(Pair.pair("error_description", description.toString()));
    if (state != null) {
      parameters.add(Pair.pair("state", state));
    }
    StringBuilder uri = new StringBuilder(redirectUri);
    String delimiter = useFragment ? "#" : "?";
    // Adds an ampersand when the URI already holds the delimiter, else starts with the delimiter.
    // In query form, a URI of /cb?x=1 gets &error=..., while /cb gets ?error=...; in fragment
    // form, /cb#a gets #a&error=....
    uri.append(uri.indexOf(delimiter) == -1 ? delimiter : "&");
    // The pairs are encoded in the order added: error, error_description, then state if given.
    uri.append(Forms.encode(parameters.iterator()));
    return RedirectException.temporaryRedirect(uri.toString());
  }

  /**
   * The lower-cased enum name is the wire code shared by service, redirect and toString.
   */
  private String code() {
    return error.name().toLowerCase();
  }

  @Override
  public String toString() {
    return "OAuthException [error=" + code() + ", description=" + description + "]";
  }

  public static OAuthException accessDenied() {
    return new OAuthException(Error.ACCESS_DENIED, OAuthTemplateMessages.from(OAuthTemplateMessages.OAuthError_0), null, false);
  }

  /**
   * @param challenge whether the answer asks for Basic credentials
   */
  public static OAuthException invalidClient(boolean challenge) {
    return new OAuthException(Error.INVALID_CLIENT, OAuthTemplateMessages.from(OAuthTemplateMessages.OAuthError_1), null, challenge);
  }

  public static OAuthException invalidGrant() {
    return new OAuthException(Error.INVALID_GRANT, OAuthTemplateMessages.from(OAuthTemplateMessages.OAuthError_2), null, false);
  }

  /**
   * @param field the request fields that are missing or wrong
   */
  public static OAuthException invalidRequest(String field) {
    return invalidRequest(null, field);
  }

  public static OAuthException invalidRequest(Throwable cause, String field) {
    // The field name is passed to the message so the description can name what is missing or
    // wrong.
    return new OAuthException(Error.INVALID_REQUEST, OAuthTemplateMessages.from(OAuthTemplateMessages.OAuthError_3, field), cause, false);
  }

  public static OAuthException invalidScope() {
    return new OAuthException(Error.INVALID_SCOPE, OAuthTemplateMessages.from(OAuthTemplateMessages.OAuthError_4), null, false);
  }

  public static OAuthException serverError(Throwable cause) {
    return new OAuthException(Error.SERVER_ERROR, OAuthTemplateMessages.from(OAuthTemplateMessages.OAuthError_5), cause, false);
  }

  public static OAuthException unauthorizedClient() {
    return new OAuthException(Error.UNAUTHORIZED_CLIENT, OAuthTemplateMessages.from(OAuthTemplateMessages.OAuthError_6), null, false);
  }

  /**
   * Sent only on invalid-client answers built with a challenge, asking the client to retry with
   * Basic credentials.
   */
  private static final String BASIC_CHALLENGE = "Basic realm=\"OAuth2 Client\"";
  private static final long serialVersionUID = 2950339574806823160L;
}
