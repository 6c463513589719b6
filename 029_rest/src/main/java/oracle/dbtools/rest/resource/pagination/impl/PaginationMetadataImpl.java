package oracle.dbtools.rest.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/*
 * Pagination settings of a resource.
 * 
 * A limit ensures that number of
 * rows retrieved are limited.
 * A limit of 0 (zero) or less means
 * the resource is not paginated.
 */
public class PaginationMetadataImpl implements PaginationMetadata {

  /**
   * Stores the limit and strategy as given; any adjustment happens in type(), not here.
   */
  public PaginationMetadataImpl(long limit, PaginationStrategy type) {
    this.limit = limit;
    this.type = type;
  }

  @Override
  public long limit() {
    return limit;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PaginationMetadataImpl [limit=");
    builder.append(limit);
    builder.append(", type=");
    builder.append(type);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Reports NONE for an offset strategy whose limit is zero or negative, so callers never paginate
   * without a bound. NOT_PAGINATED and NONE pass through unchanged.
   */
  @Override
  public PaginationStrategy type() {
    /*
     * cannot have a paginated resource with no limit
     */
    if (PaginationStrategy.ITEM_OFFSET == type || PaginationStrategy.PAGE_OFFSET == type) {
      if (0 < limit) {
        // return as is.
      } else {
        // no limit...so not paginated.
        return PaginationStrategy.NONE;
      }
    }
    return type;
  }

  private final long limit;

  private final PaginationStrategy type;

}
