/*
 * Holds the string identifiers of the built-in resource generator types, each of the form
 * family/kind with an optional ;type= qualifier, plus a test for the object family.
 */
package oracle.dbtools.rest.resource.generator;

public abstract class BuiltInResourceGenerators
{
  public static final String CSV = "csv/query";
  public static final String ETAG = "etag/digest";
  public static final String JSON_COLLECTION = "json/collection";
  public static final String JSON_FEED = "json/query;type=feed";
  public static final String JSON_ITEM = "json/item";
  public static final String JSON_QUERY = "json/query";
  public static final String JSON_QUERY_SINGLE = "json/query;type=single";
  public static final String MEDIA = "resource/lob";
  public static final String OBJECT_BATCH_LOAD = "object/action;type=batch";
  public static final String OBJECT_COLLECTION = "object/collection";
  public static final String OBJECT_FILTER_DELETE = "object/action;type=delete_filter";
  public static final String OBJECT_ITEM = "object/item";
  public static final String OBJECT_ITEM_CREATE = "object/action;type=create";
  public static final String OBJECT_ITEM_DELETE = "object/action;type=delete";
  public static final String OBJECT_ITEM_UPDATE = "object/action;type=update";
  public static final String PLSQL = "plsql/block";
  public static final String OBJECT_EXECUTE = "object/execute";
  public static final String SQL_SCRIPT = "sql/script";
  
  /**
   * Matches on the object/ prefix alone, so every OBJECT_* constant qualifies:
   * object/action;type=batch gives true, json/item gives false, and null gives false instead of
   * throwing.
   */
  public static boolean isObjectGenerator(final String generatorType)
  {
    return (generatorType != null) && generatorType.startsWith("object/");
  }
}
