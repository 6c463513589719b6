package oracle.dbtools.rt.oauth;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.http.HttpHeader;

/**
 * The OAuth authorization answers shared by the approval page, the token endpoint and the error
 * responses: the redirect an approval goes back to, and JSON bodies.
 */
public final class OAuthAuthorization {

  /**
   * There are no instances; the class holds only static helpers.
   */
  private OAuthAuthorization() {
  }

  /**
   * The redirect URI the approval goes back to (for an approval read from storage, the one
   * registered for its client).
   */
  public static String redirectUri(ApprovalRequest approval) {
    return approval.redirectUri();
  }

  /**
   * A JSON object from alternating property names and values; a property whose value is null is
   * left out.
   */
  public static Entity jsonEntity(Object... namesAndValues) {
    JSONBuilder json = JSONBuilder.o();
    // Arguments are read in pairs. An odd trailing name has no value and is ignored, e.g. with 5
    // arguments only pairs (0,1) and (2,3) are used.
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
      Object value = namesAndValues[i + 1];
      if (value != null) {
        // The name is taken from toString, so a null name with a non-null value throws.
        json.p(namesAndValues[i].toString(), value);
      }
    }
    // The body is encoded as UTF-8 and labelled as JSON.
    byte[] body = JSONBuilder.render(json.build()).getBytes(StandardCharsets.UTF_8);
    return Entities.entity(new ByteArrayInputStream(body),
        Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON.toString()));
  }

  /**
   * A client as the authorization flow sees it: its key in the tenant, identifier, name,
   * registered redirect URI, flow and response type.
   */
  public static final class OAuthClient {
    /**
     * id is the client's row key within the tenant. clientId is the identifier the client
     * presents.
     */
    private final TenantIdentifier id;
    private final String clientId;
    private final String name;
    private final String redirectUri;
    private final ApprovalRequest.AuthFlow authFlow;
    private final ApprovalRequest.ResponseType responseType;

    public OAuthClient(TenantIdentifier id, String clientId, String name, String redirectUri,
        ApprovalRequest.AuthFlow authFlow, ApprovalRequest.ResponseType responseType) {
      this.id = id;
      this.clientId = clientId;
      this.name = name;
      this.redirectUri = redirectUri;
      this.authFlow = authFlow;
      this.responseType = responseType;
    }

    public TenantIdentifier id() {
      return id;
    }

    public String clientId() {
      return clientId;
    }

    public String name() {
      return name;
    }

    public String redirectUri() {
      return redirectUri;
    }

    public ApprovalRequest.AuthFlow authFlow() {
      return authFlow;
    }

    public ApprovalRequest.ResponseType responseType() {
      return responseType;
    }
  }
}
