/*
 * Tracks where one request stands in a paged result and builds its navigation links. The
 * constructor resolves the page size and starting item from the request's pagination context
 * through PaginationProvider's static helpers. showItem then takes each row's absolute index and
 * stores a count relative to that start. finished and next read that count to decide whether a
 * further page exists. The link methods copy the request URI, add page or offset as needed, and
 * add limit only when it differs from the resource's configured limit; each returns null when the
 * strategy is NONE.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

class PaginationStateImpl implements PaginationState {

  public PaginationStateImpl(HttpServletRequest request, PaginationContext ctx, long maximumLimit, PaginationMetadata pagination) {
    // Uses the context limit, else the metadata limit, capped at maximumLimit; with no context
    // limit, a resource limit of 25 and a maximum of 10000, this gives 25.
    limit = PaginationProvider.limit(ctx, pagination, maximumLimit);
    // Uses the context item offset, else page times limit (page 2 with limit 25 gives 50), else 0
    // when there is no context.
    offset = PaginationProvider.offset(ctx, pagination, maximumLimit);
    uri = UriRequest.uriRequest(request);
    this.ctx = ctx;
    metadata = pagination;
  }

  /**
   * All rows of the current page have been fetched in the client
   * iteration loop.
   */
  @Override
  public boolean finished() {
    switch (metadata.type()) {
    case NONE:
      return false;
    default:
      // count reaches limit only once the lookahead row has been passed to showItem.
      return count >= limit;
    }
  }

  @Override
  public long limit() {
    /*
     * One extra item is fetched to detect whether a next page exists.
     */
    return limit + 1;
  }

  @Override
  public String next() {
    String next = null;
    UriRequest.Builder uri = this.uri.modify();
    // Requires the lookahead row to have been seen; with limit 25 and offset 50, row index 75 sets
    // count to 25.
    if (PaginationStrategy.NONE != metadata.type() && count >= limit) {
      if (PaginationStrategy.PAGE_OFFSET == metadata.type()) {
        long pageOffset = 0;
        if (null != ctx && -1 != ctx.pageOffset()) {
          pageOffset = ctx.pageOffset();
        }
        next = uri.setParameter("page", Long.toString(pageOffset + 1)).toString();
        if (limit != metadata.limit()) {
          uri.setParameter("limit", Long.toString(limit));
        }
        next = uri.build().getAbsoluteLocation();
      } else if (PaginationStrategy.ITEM_OFFSET == metadata.type()) {
        long itemOffset = 0;
        if (null != ctx && -1 != ctx.itemOffset()) {
          itemOffset = ctx.itemOffset();
        }
        // The next offset skips one full page: offset 50 with limit 25 gives offset=75.
        uri.setParameter("offset", Long.toString(itemOffset + limit));
        if (limit != metadata.limit()) {
          uri.setParameter("limit", Long.toString(limit));
        }
        next = uri.build().getAbsoluteLocation();
      }
    }
    return next;
  }

  @Override
  public String first() {
    String first = null;
    UriRequest.Builder uri = this.uri.modify();
    if (PaginationStrategy.NONE != metadata.type()) {
      // both types have no offset
      if (limit != metadata.limit()) {
        uri.setParameter("limit", Long.toString(limit));
      }
      first = uri.build().getAbsoluteLocation();
    }
    return first;
  }

  @Override
  public long offset() {
    return offset;
  }

  @Override
  public String previous() {
    String prev = null;
    UriRequest.Builder uri = this.uri.modify();
    if (PaginationStrategy.NONE != metadata.type()) {
      if (PaginationStrategy.PAGE_OFFSET == metadata.type()) {
        if (null != ctx && ctx.pageOffset() > 0) {
          long offset = ctx.pageOffset() - 1;
          // Going back from page 1 leaves out the page parameter, which selects the first page.
          if (offset > 0) {
            uri.setParameter("page", Long.toString(offset));
          }
          if (limit != metadata.limit()) {
            uri.setParameter("limit", Long.toString(limit));
          }
          prev = uri.build().getAbsoluteLocation();
        }
      } else if (PaginationStrategy.ITEM_OFFSET == metadata.type()) {
        if (null != ctx && ctx.itemOffset() > 0) {
          long offset = ctx.itemOffset() - limit;
          // A negative or zero result, such as offset 10 with limit 25 giving -15, leaves out
          // offset so the link points at the first item.
          if (offset > 0) {
            uri.setParameter("offset", Long.toString(offset));
          }
          if (limit != metadata.limit()) {
            uri.setParameter("limit", Long.toString(limit));
          }
          prev = uri.build().getAbsoluteLocation();
        }
      }
    }
    return prev;
  }

  @Override
  public boolean showItem(long index) {
    boolean show = true;
    // For paged strategies, this hides the lookahead row, whose index is offset plus limit.
    count = index - offset;
    if (PaginationStrategy.NONE != metadata.type()) {
      /*
       * There is between 0 and one extra item in the
       * buffer than is required.
       */
      show = count < limit;
    }
    return show;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PaginationStateImpl [offset=");
    builder.append(offset);
    builder.append(", limit=");
    builder.append(limit);
    builder.append(", count=");
    builder.append(count);
    builder.append(", ctx=");
    builder.append(ctx);
    builder.append(", metadata=");
    builder.append(metadata);
    builder.append(", uri=");
    builder.append(uri);
    builder.append("]");
    return builder.toString();
  }

  private long count = 0;

  private final PaginationContext ctx;

  private final long limit;

  private final PaginationMetadata metadata;

  private final long offset;

  private final UriRequest uri;

}
