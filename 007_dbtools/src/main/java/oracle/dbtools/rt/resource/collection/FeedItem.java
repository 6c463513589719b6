package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.common.query.ResultRow;

/**
 * <p>
 * An item within a {@link CollectionResource collection resource}.
 * </p>
 * @see CollectionResource
 */
public interface FeedItem {
  /**
   * May be null, in which case the row gets no link column.
   */
  public String id();

  public ResultRow item();
}
