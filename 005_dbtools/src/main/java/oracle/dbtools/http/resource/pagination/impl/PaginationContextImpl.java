/*
 * Holds an immutable set of three pagination values (item offset, page offset and limit) that are
 * created and copied through the nested Builder. The Builder keeps mutable fields and hands them
 * to the private constructor in build(). modify() seeds a new Builder from an existing context, so
 * a changed copy can be made without touching the original. Equality and hash codes, on both the
 * context and the builder, use only the three values. The Dependencies object is passed along but
 * takes no part in either.
 */
package oracle.dbtools.http.resource.pagination.impl;

import java.util.Arrays;

import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.pagination.PaginationContext;

class PaginationContextImpl implements PaginationContext, ImmutableBean {

  // -------------------------------------------------------- Constructors

  /**
   * Constructor.
   * @param deps dependencies
   */
  private PaginationContextImpl(Dependencies deps, long itemOffset, long pageOffset, long limit) {
    // Values are stored exactly as given, with no range checks, so negative numbers such as -1 are
    // kept as they are.
    this.deps = deps;
    this.itemOffset = itemOffset;
    this.pageOffset = pageOffset;
    this.limit = limit;
  }

  // ----------------------------------------------------------- PaginationContext

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof PaginationContext))
      return false;
    PaginationContext other = (PaginationContext)obj;
    // The long values are boxed to Long and compared with equals, so any PaginationContext
    // implementation with the same three numbers compares equal.
    if (!_equals(itemOffset, other.itemOffset())) {
      return false;
    }
    if (!_equals(pageOffset, other.pageOffset())) {
      return false;
    }
    if (!_equals(limit, other.limit())) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode over the boxed values in the order item offset, page offset, limit. The
    // builder uses the same order, so equal values always give equal hash codes.
    int result = _hashCode(itemOffset, pageOffset, limit);
    return result;
  }

  @Override
  public long itemOffset() {
    return itemOffset;
  }

  @Override
  public long limit() {
    return limit;
  }

  @Override
  public PaginationContextImpl.Builder modify() {
    // The new builder starts with this context's three values; building it yields a separate
    // instance, and this one stays unchanged.
    return builder(deps, this);
  }

  @Override
  public long pageOffset() {
    return pageOffset;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Labels are appended with no separator, so an item offset of 0, a page offset of 2 and a
    // limit of 10 print as "PaginationContextImpl [itemOffset=0pageOffset=2limit=10]".
    builder.append("PaginationContextImpl [");
    builder.append("itemOffset=");
    builder.append(itemOffset);
    builder.append("pageOffset=");
    builder.append(pageOffset);
    builder.append("limit=");
    builder.append(limit);
    builder.append("]");
    return builder.toString();
  }

  // -------------------------------------------------- Non-public Interface

  static Builder builder(Dependencies deps) {
    return new Builder(deps);
  }

  static Builder builder(Dependencies deps, PaginationContext existing) {
    return new Builder(deps, existing);
  }

  // ------------------------------------------------------ Non-public Methods

  private static boolean _equals(Object obj1, Object obj2) {
    // A null first argument matches only a null second argument; otherwise the first argument's
    // own equals decides.
    if (null == obj1)
      return null == obj2;
    return obj1.equals(obj2);
  }

  private static int _hashCode(Object... values) {
    return Arrays.hashCode(values);
  }

  // -------------------------------------------------------- Private Data

  private final transient Dependencies deps;

  private final long itemOffset;
  private final long limit;

  private final long pageOffset;

  // -------------------------------------------------------- Non-public Classes

  /**
   * Builder.
   *
   */
  static class Builder implements PaginationContext.Builder {

    // -------------------------------------------------------- Constructors

    /**
     * Constructor.
     * @param deps dependencies
     */
    Builder(Dependencies deps) {
      this.deps = deps;
    }

    /**
     * Constructor to modify an existing pagination context.
     * @param deps dependencies
     * @param existing the existing pagination context
     */
    Builder(Dependencies deps, PaginationContext existing) {
      // Chains to the one-argument constructor to set deps, then copies all three values from
      // whichever PaginationContext implementation is passed.
      this(deps);
      itemOffset = existing.itemOffset();
      pageOffset = existing.pageOffset();
      limit = existing.limit();
    }

    // ---------------------------------------- PaginationContext.Builder

    @Override
    public PaginationContext build() {
      // Each call creates a fresh immutable context, so the builder can be changed again and
      // rebuilt without affecting contexts already built.
      return new PaginationContextImpl(deps, itemOffset, pageOffset, limit);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (!(obj instanceof PaginationContext))
        return false;
      PaginationContext other = (PaginationContext)obj;
      if (!PaginationContextImpl._equals(itemOffset, other.itemOffset())) {
        return false;
      }
      if (!PaginationContextImpl._equals(pageOffset, other.pageOffset())) {
        return false;
      }
      if (!PaginationContextImpl._equals(limit, other.limit())) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = PaginationContextImpl._hashCode(itemOffset,
                                                   pageOffset,
                                                   limit);
      return result;
    }

    @Override
    public PaginationContext.Builder itemOffset(long itemOffset) {
      // Returns the same builder so calls can be chained, as in
      // builder.pageOffset(2).limit(10).build().
      this.itemOffset = itemOffset;
      return this;
    }

    @Override
    public PaginationContext.Builder limit(long limit) {
      this.limit = limit;
      return this;
    }

    @Override
    public PaginationContext.Builder pageOffset(long pageOffset) {
      this.pageOffset = pageOffset;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PaginationContextImpl [");
      builder.append("itemOffset=");
      builder.append(itemOffset);
      builder.append("pageOffset=");
      builder.append(pageOffset);
      builder.append("limit=");
      builder.append(limit);
      builder.append("]");
      return builder.toString();
    }

    // ------------------------------------------------------ Non-public Data

    private final Dependencies deps;

    /**
     * Fields left unset stay at zero, unless the copying constructor filled them from an existing
     * context.
     */
    private long itemOffset;
    private long limit;
    private long pageOffset;
  }

  /**
   * Dependencies.
   *
   */
  static class Dependencies {
  }
}
