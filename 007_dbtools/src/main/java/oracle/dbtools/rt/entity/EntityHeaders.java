package oracle.dbtools.rt.entity;

/**
 * Iteration yields header names in insertion order.
 */
public interface EntityHeaders extends Iterable<String>, Comparable<EntityHeaders> {

  /**
   * @param name header to return, matched case-insensitively
   * @return the result, or null if no header exists whose name matches <b>name</b>
   */
  EntityHeader header(final CharSequence name);
}
