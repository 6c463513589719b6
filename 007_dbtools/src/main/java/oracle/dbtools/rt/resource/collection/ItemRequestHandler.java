package oracle.dbtools.rt.resource.collection;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.AuthorizationPolicy.Access;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * <p>
 * A {@link RequestHandler} that can:
 * <dl>
 * <dt>"get" the item for a given request principal</dt>
 * <dd>After authorization, delegates to subclass (see
 * {@link #process(CompoundPrincipal, TenantEntity)}) to produce the
 * representation of the item.</dd>
 * <dt>"put"</dt>
 * <dd>Delegates to subclass (see
 * {@link #put(CompoundPrincipal, TenantEntity, ContentType, InputStream)}) for update/
 * modification of an item. Upon success, forwards to the item location.</dd>
 * <dt>"delete"</dt>
 * <dd>Delegates to subclass (see
 * {@link #delete(CompoundPrincipal, TenantEntity)}) for removal of an item.</dd>
 * </dl>
 * </p>
 */
public abstract class ItemRequestHandler<T extends TenantEntity> extends RequestHandler {

  /**
   * The template is kept for decoding the full request path and relativeTemplate for building
   * forward locations; both come from the same uriTemplates.
   */
  protected ItemRequestHandler(CollectionUriTemplates uriTemplates, AuthorizationPolicy<T> authorizationPolicy, ContentType... acceptable) {
    super(metadata(uriTemplates));
    this.template = uriTemplates.item();
    this.authorizationPolicy = authorizationPolicy;
    this.relativeTemplate = uriTemplates.relativeItem();
    this.acceptable = acceptable;
  }

  @Override
  public String toString() {
    return "ItemRequestHandler [template=" + template + ", authorizationPolicy=" + authorizationPolicy + ", acceptable=" + Arrays.toString(acceptable) + "]";
  }

  /**
   * By default DELETE is refused; subclasses override to allow it.
   */
  protected void delete(CompoundPrincipal principal, T existing) {
    throw methodNotAllowed(HttpMethod.DELETE);
  }

  /**
   * <p>
   * Delegates to {@link #delete(CompoundPrincipal, TenantEntity)}.
   * </p>
   */
  @Override
  protected final Entity delete(RequestEntity request) throws IOException {
    CompoundPrincipal principal = request.principal();
    // Throws not found before authorization runs, so a missing item never reaches the policy.
    T existing = existing(request);
    Access access = authorize(principal, existing);

    // Deletion needs write access; any other outcome of the policy, including read-only, yields
    // not authorized.
    if(Access.writeAccess(access)) {
      delete(principal, existing);
      return HttpResources.NO_CONTENT;
    }

    throw WebException.notAuthorized();
  }

  /**
   * <p>
   * Locate the instance for the given {@link CompoundPrincipal principal} and
   * instance {@link TenantIdentifier id}.
   * </p>
   * @param principal the {@link CompoundPrincipal principal}.
   * @param id an instance {@link TenantIdentifier id}.
   * @return the corresponding instance, or {@code null} if it does not exist.
   */
  protected abstract T existing(CompoundPrincipal principal, TenantIdentifier id);

  /**
   * <p>
   * Delegates to {@link #process(CompoundPrincipal, TenantEntity)} after
   * authorization is successfully complete.
   * </p>
   */
  @Override
  protected final Entity get(RequestEntity request) throws IOException {
    CompoundPrincipal principal = request.principal();
    T existing = existing(request);
    // Every item operation authorizes against the loaded instance, so the policy can judge
    // ownership of that specific item.
    Access access = authorize(principal, existing);
    boolean readAccess = Access.readAccess(access);

    if(readAccess) {
      return process(principal, existing);
    }

    throw WebException.notAuthorized();
  }

  /**
   * <p>
   * Create an {@link TenantIdentifier instance id} for the given
   * {@link CompoundPrincipal request principal}.
   * </p>
   * @param principal the {@link CompoundPrincipal request principal}.
   * @param id the instance id (represented as a {@link String URI}).
   * @return The corresponding instance id, or {@code null} if it cannot be
   * created.
   */
  protected abstract TenantIdentifier id(CompoundPrincipal principal, String id);

  /**
   * <p>
   * Not supported; delegates to the superclass.
   * </p>
   */
  @Override
  @Deprecated
  protected final Entity post(RequestEntity request) throws IOException {
    // Kept final so subclasses cannot enable POST on an item; POST is also absent from the
    // registered methods.
    return super.post(request);
  }

  /**
   * <p>
   * Process information related to an existing instance and the associated
   * request principal.
   * </p>
   * @param principal the {@link CompoundPrincipal principal}.
   * @return a non-{@code null} {@link Entity entity}.
   */
  protected abstract Entity process(CompoundPrincipal principal, T existing);

  /**
   * <p>
   * Updates and/or modifies the instance for the given
   * {@link CompoundPrincipal principal} and representation included in content.
   * Subclasses override to provide specific modification behavior.
   * </p>
   * @param principal the related {@link CompoundPrincipal principal}.
   * @param existing the instance to update/modify.
   * @param contentType the {@link ContentType content type} of content.
   * @param content the (potentially {@code null}) content.
   */
  protected void put(CompoundPrincipal principal, T existing, ContentType contentType, InputStream content) {
    // By default PUT is refused; it only runs after write access and content type checks pass.
    throw methodNotAllowed(HttpMethod.PUT);
  }

  /**
   * <p>
   * First authorizes the request principal for the particular item, and then
   * delegates to
   * {@link #put(CompoundPrincipal, TenantEntity, ContentType, InputStream)}.
   * </p>
   */
  @Override
  protected final Entity put(RequestEntity request) throws IOException {
    CompoundPrincipal principal = request.principal();
    T existing = existing(request);
    Access access = authorize(principal, existing);

    if(Access.writeAccess(access)) {
      // The content type is checked only after authorization, so unauthorized callers get not
      // authorized rather than a media type error.
      Requests.acceptable(request.contentType(), acceptable);
      put(principal, existing, request.contentType(), request.body());
      // Forwards to the item's own location, built from the existing id instead of the request
      // path.
      String location = relativeTemplate.encode("id", string(principal, existing.id()));
      return Entities.entity(null, Entities.headers("X-APEX-FORWARD", location));
    }

    /*
     * Signal an error code
     */
    throw WebException.notAuthorized();
  }

  /**
   * <p>
   * Provide the string value for an identifier.
   * </p>
   * @param principal the request principal.
   * @param id the instance identifier.
   * @return a non-{@code null} string (represented the request locator) for the
   * supplied identifier.
   */
  protected String string(CompoundPrincipal principal, TenantIdentifier id) {
    return id.toString();
  }

  private Access authorize(Principal principal, T existing) {
    return authorizationPolicy.authorize(principal, existing);
  }

  /**
   * Never returns null; a missing instance always becomes a not found error.
   */
  private T existing(RequestEntity request) {
    CompoundPrincipal principal = request.principal();
    TenantIdentifier id = id(request);
    T existing = existing(principal, id);

    if(existing == null) {
      throw WebException.notFound();
    }

    return existing;
  }

  private TenantIdentifier id(RequestEntity request) {
    // If the path has no id parameter, text is null and is passed on to the subclass unchanged.
    Map<String, String> params = template.decode(request.path());
    String text = params.get("id");
    TenantIdentifier id = id(request.principal(), text);
    return id;
  }

  private static RequestHandlerMetaData metadata(CollectionUriTemplates uriTemplates) {
    return RequestHandlerMetaData.builder(uriTemplates.item(), HttpMethod.GET, HttpMethod.PUT, HttpMethod.DELETE).securityConfig(SecurityConfigs.SECURE_REST_SERVICE).build();
  }

  private final ContentType[] acceptable;

  /**
   * The authorization policy to be enforced at the request level during
   * execution.
   */
  private final AuthorizationPolicy<T> authorizationPolicy;

  /**
   * The template representation of the collection item locator.
   */
  private final URITemplate template;

  private final URITemplate relativeTemplate;
}
