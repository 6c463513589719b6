package oracle.dbtools.rt.oauth.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.oauth.ApprovalRequest;

/**
 * An OAuth client of the tenant: its name, description, flow, response type, identifier and
 * secret, redirect URI, support e-mail and the names of the scopes it may ask for. The fields are
 * filled from the clients table by name (auth_flow to authFlow, client_id to clientId, ...).
 */
public class Client extends TenantEntityBase {

  public Client() {
    super();
  }

  public String name() {
    return name;
  }

  public Client name(String name) {
    this.name = name;
    return this;
  }

  public String description() {
    return description;
  }

  public Client description(String description) {
    this.description = description;
    return this;
  }

  /**
   * authFlow has no setter of its own in this class. It changes only with responseType.
   */
  public ApprovalRequest.AuthFlow authFlow() {
    return authFlow;
  }

  public ApprovalRequest.ResponseType responseType() {
    return responseType;
  }

  /**
   * Sets the response type and the flow that follows from it: a token client is implicit, a code
   * client, which is given a secret, may also ask for tokens with its credentials.
   */
  public Client responseType(ApprovalRequest.ResponseType responseType) {
    this.responseType = responseType;
    // Every type other than TOKEN, including null and CODE, gives CLIENT_CRED.
    this.authFlow = responseType == ApprovalRequest.ResponseType.TOKEN ? ApprovalRequest.AuthFlow.IMPLICIT
        : ApprovalRequest.AuthFlow.CLIENT_CRED;
    return this;
  }

  public String clientId() {
    return clientId;
  }

  public Client clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public String clientSecret() {
    return clientSecret;
  }

  public Client clientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  public String redirectUri() {
    return redirectUri;
  }

  public Client redirectUri(String redirectUri) {
    this.redirectUri = redirectUri;
    return this;
  }

  public String supportEmail() {
    return supportEmail;
  }

  public Client supportEmail(String supportEmail) {
    this.supportEmail = supportEmail;
    return this;
  }

  public List<String> scopes() {
    // This returns the live list, so changes through it change the client.
    return scopes;
  }

  public Client scope(String scope) {
    // Scopes are appended in call order. Duplicates are kept.
    scopes.add(scope);
    return this;
  }

  /**
   * The client as JSON: the properties the client reader takes, with its identifier and secret.
   */
  public InputStream content() {
    // authFlow is not written, and responseType is written by its enum name.
    JSONBuilder json = JSONBuilder.o()
        .p("name", name)
        .p("description", description)
        .p("responseType", responseType == null ? null : responseType.name())
        .p("redirectUri", redirectUri)
        .p("supportEmail", supportEmail)
        .p("clientId", clientId)
        .p("clientSecret", clientSecret)
        .p("scopes", JSONBuilder.a(scopes.toArray()));
    return new ByteArrayInputStream(JSONBuilder.render(json.build()).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String toString() {
    // The output looks like "42:name id" once a key is set.
    return id() + ":" + name + " " + clientId;
  }

  private String name;
  private String description;
  private ApprovalRequest.AuthFlow authFlow;
  private ApprovalRequest.ResponseType responseType;
  private String clientId;
  private String clientSecret;
  private String redirectUri;
  private String supportEmail;
  /**
   * The list starts empty and is never replaced, only added to.
   */
  private final List<String> scopes = new ArrayList<>();
}
