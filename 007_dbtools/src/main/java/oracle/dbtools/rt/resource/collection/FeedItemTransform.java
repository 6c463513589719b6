/*
 * Converts each feed item into its result row, putting a "$uri" column holding the item's id ahead
 * of the item's own columns; one shared instance serves every caller.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;

public class FeedItemTransform implements CollectionResource<FeedItem> {
  private FeedItemTransform() {
    // No implementation
  }

  @Override
  public ResultRow apply(FeedItem item) {
    ResultRow row = item.item();
    String id = item.id();

    // A null id leaves the item's row unchanged, with no link column.
    if(null != id) {
      row = ResultRows.join(ResultRows.row(ResultRows.column(CollectionResource.HYPER_LINK, id)), row);
    }

    return row;
  }

  public static final FeedItemTransform INSTANCE = new FeedItemTransform();
}
