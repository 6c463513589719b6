/*
 * Defines the column name under which a collection item's link is added to its result row.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Transform;

public interface CollectionResource<T> extends Transform<T, ResultRow> {
  public static final String HYPER_LINK = "$uri";
}
