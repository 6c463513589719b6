package oracle.dbtools.rt.resource.collection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.query.JSONRepresentation;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;

/**
 * <p>
 * A {@link RequestHandler} that can:
 * <dl>
 * <dt>"get" the collection for a given request principal</dt>
 * <dd>Because a feed can be very large (memory constraints), the feed is
 * returned as a {@link FeedItem} iterator to be processed by the Entity
 * representation to be returned back to the client (see
 * {@link JSONRepresentation}). To support this, subclasses must be able to
 * provide a {@link Transaction} (an open connection) over which
 * rows/items can be retrieved. As a result, instances are responsible
 * for closing the open transaction upon completion.</dd>
 * <dt>"post"</dt>
 * <dd>Delegates to subclass (see {@link #create(CompoundPrincipal, InputStream)
 * }) for creation of an item in the collection. Upon success, forwards to the
 * item location.</dd>
 * </dl>
 * </p>
 */
public abstract class CollectionRequestHandler<PK> extends RequestHandler {

  /**
   * Registers the collection template for GET and POST only, so other methods never reach this
   * handler; acceptable may be empty and is checked on each POST.
   */
  protected CollectionRequestHandler(CollectionUriTemplates uriTemplates, ContentType... acceptable) {
    super(metadata(uriTemplates));
    this.uriTemplates = uriTemplates;
    this.acceptable = acceptable;
  }

  /**
   * Returns null when the subclass reports no id, and then the Created response carries a null
   * forward header value.
   */
  protected String create(CompoundPrincipal principal, ContentType contentType, InputStream content) throws IOException {
    /*
     * Ensure the content type is acceptable
     */
    Requests.acceptable(contentType, acceptable);
    /*
     * Create the object
     */
    PK id = create(principal, content);
    /*
     * If the created object has an id, determine its location. Otherwise, the
     * location stays null
     */
    String location = null;
    // A null id means the item has no addressable location, so no URI is encoded.
    if(id != null) {
      location = location(principal, uriTemplates, id);
    }
    return location;
  }

  /**
   * <p>
   * Create an item in the collection for a given principal with the data
   * provided by content;
   * </p>
   * @param principal the request principal.
   * @param content the request content.
   * @return the id of the created item, or {@code null} if it has none.
   */
  protected abstract PK create(CompoundPrincipal principal, InputStream content);

  /**
   * <p>
   * Obtain an open {@link Transaction} related to a particular request and
   * principal.
   * </p>
   * @param principal the request principal.
   * @return a non-{@code null}, open {@link Transaction} bound to the request
   * principal.
   */
  protected abstract Transaction transaction(CompoundPrincipal principal);

  @Override
  protected Entity get(RequestEntity request) throws IOException {
    // Declared outside the try so the catch blocks can close whatever was opened before the
    // failure.
    Transaction txn = null;

    try {
      txn = transaction(request.principal());

      // A subclass breaking the non-null contract is reported as a state error rather than a later
      // null dereference while iterating.
      if(txn == null) {
        throw new IllegalStateException();
      }

      // The feed is streamed lazily from the open transaction, so the rows are read only after
      // this method returns.
      JSONRepresentation rep = new JSONRepresentation(false);
      Iterator<FeedItem> items = items(txn, request);
      // On success the transaction is owned by the returned entity and closed when it is closed;
      // closing it here would cut off the lazy iterator.
      return alsoClose(rep.toRepresentation(request, -1L, Iterators.transform(items, FeedItemTransform.INSTANCE)), txn);
    }
    catch(IOException e) {
      Closeables.close(txn);
      throw e;
    }
    catch(RuntimeException e) {
      Closeables.close(txn);
      throw e;
    }
  }

  /**
   * <p>
   * Retrieve the feed over an open {@link Transaction} for a specific request.
   * </p>
   * @param txn an open {@link Transaction}.
   * @param request the specific {@link RequestEntity}.
   * @return a (potentially empty) iterator of {@link FeedItem feed items.}
   */
  protected abstract Iterator<FeedItem> items(Transaction txn, RequestEntity request);

  @Override
  protected Entity post(RequestEntity request) throws IOException {
    String location = create(request.principal(), request.contentType(), request.body());
    return created(location);
  }

  /**
   * Must not be given a null id; create only calls it for non-null ids.
   */
  protected String string(CompoundPrincipal principal, PK id) {
    return id.toString();
  }

  /**
   * Status and location go out as forwarding headers with an empty body instead of setting the
   * response status directly.
   */
  private Entity created(String location) {
    return Entities.entity(StreamCopy.emptyStream(), Entities.headers("X-APEX-FORWARD", location, "X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.CREATED.statusCode())));
  }

  private String location(CompoundPrincipal principal, CollectionUriTemplates uriTemplates, PK id) {
    return uriTemplates.relativeItem().encode("id", string(principal, id));
  }

  private static RequestHandlerMetaData metadata(CollectionUriTemplates uriTemplates) {
    return RequestHandlerMetaData.builder(uriTemplates.collection(), HttpMethod.GET, HttpMethod.POST).securityConfig(SecurityConfigs.SECURE_REST_SERVICE).build();
  }

  @Reference
  protected Validator validator;

  private final ContentType[] acceptable;
  private final CollectionUriTemplates uriTemplates;
}
