/*
 * Immutable PaginationContext holding a limit, an item offset and a page offset, built only
 * through the nested Builder. modify() copies the current values into a new Builder, so a change
 * produces a new instance and never alters this one.
 */
package oracle.dbtools.restsql.runner;

import oracle.dbtools.plugin.api.pagination.PaginationContext;

public class SQLPaginationContext implements PaginationContext {

  /**
   * Constructor used by the builder.
   *
   * @param builder
   */
  private SQLPaginationContext( SQLPaginationContext.Builder builder) {
      this.limit      = builder.limit;
      this.itemOffset = builder.itemOffset;
      this.pageOffset = builder.pageOffset;
  }

  @Override
  public long limit() {
    return this.limit;
  }

  @Override
  public long itemOffset() {
    return this.itemOffset;
  }

  @Override
  public long pageOffset() {
    return this.pageOffset;
  }

  @Override
  public SQLPaginationContext.Builder modify() {
    return new SQLPaginationContext.Builder(this);
  }

  final private long itemOffset;
  final private long pageOffset;
  final private long limit;

  /**
   * Builder class responsible for building PaginationContext instances.
   */
  public static class Builder implements PaginationContext.Builder {
    /**
     * Default constructor.
     */
    public Builder() {
    }
    /**
     * Constructor copying the values of an existing context.
     *
     * @param paginationContext
     */
    public Builder(PaginationContext paginationContext) {
      // Copies all three values from any PaginationContext, which is how modify() starts from the
      // current state.
      pageOffset(paginationContext.pageOffset());
      limit(paginationContext.limit());
      itemOffset(paginationContext.itemOffset());
    }

    @Override
    public SQLPaginationContext.Builder pageOffset(long pageOffset) {
        this.pageOffset = pageOffset;
        return this;
    }

    @Override
    public SQLPaginationContext.Builder limit(long limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public SQLPaginationContext.Builder itemOffset(long itemOffset) {
        this.itemOffset = itemOffset;
        return this;
    }

    public PaginationContext build() {
        // Each call creates a new instance from the builder's values at that moment, so later
        // setter calls do not affect contexts already built.
        return new SQLPaginationContext(this);
    }

    /**
     * Unset values stay 0; SQLExecutor sets only the limit and item offset, so its contexts always
     * have a page offset of 0.
     */
    long limit = 0;

    long itemOffset = 0;

    long pageOffset = 0;
}


}
