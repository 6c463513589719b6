/*
 * Base for headers whose values a subclass computes: the final values() calls computed() on every
 * access, and values(String...) wraps literal strings for computed() to return.
 */
package oracle.dbtools.rt.entity;

import oracle.dbtools.common.util.Iterables;

/**
 * <p>
 * Implementations provide a computed header value.
 * </p>
 */
public abstract class ComputedEntityHeader extends EntityHeaderBase {

  protected ComputedEntityHeader(final CharSequence name) { super(name); }
  
  @Override
  public final Iterable<String> values() {
    return computed();
  }
  
  protected abstract Iterable<String> computed();
  
  protected final Iterable<String> values(final String... values) { return Iterables.iterable(values); }
}
