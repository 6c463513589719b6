package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.rt.uri.PathMatcher;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;

/**
 * The URI templates of a collection resource and of its items: the collection at {@code <path>/},
 * each item at {@code <path>/{id}}, and an item relative to the collection, {@code {id}}, as used
 * for the locations that creating or updating an item forwards to.
 */
public final class CollectionUriTemplates implements PathMatcher {

  private CollectionUriTemplates(String path) {
    // The trailing slash tells the collection apart from its items: for the path "/emp", the
    // collection is "/emp/" and an item is "/emp/{id}".
    this.collection = URITemplates.uriTemplate(path + "/");
    this.item = URITemplates.uriTemplate(path + "/{id}");
    // Relative, so it resolves against the collection's URI: id 7 under "/emp/" gives "/emp/7".
    this.relativeItem = URITemplates.uriTemplate("{id}");
  }

  /**
   * The templates of the collection at the path (given without a trailing slash).
   */
  public static CollectionUriTemplates collectionUriTemplates(String path) {
    return new CollectionUriTemplates(path);
  }

  public URITemplate collection() {
    return collection;
  }

  public URITemplate item() {
    return item;
  }

  public URITemplate relativeItem() {
    return relativeItem;
  }

  /**
   * True for the collection's path and for the path of any of its items.
   */
  @Override
  public boolean matches(String path) {
    // The relative template takes no part in matching.
    return collection.matches(path) || item.matches(path);
  }

  @Override
  public String toString() {
    return "CollectionUriTemplates [collection=" + collection + ", item=" + item + "]";
  }

  private final URITemplate collection;
  private final URITemplate item;
  private final URITemplate relativeItem;
}
