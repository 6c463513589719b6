/*
 * Supplies the item and the collection builders for the same element type.
 */
package oracle.dbtools.rest.resource;

public interface CollectionResources<T> {

  public ItemResource.Builder item();

  public CollectionResource.Builder collection();

}
