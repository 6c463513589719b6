/*
 * Marks whether a resource stands for a collection or a single item.
 */
package oracle.dbtools.rest.resource;

public enum ResourceType {

  COLLECTION, ITEM

}
