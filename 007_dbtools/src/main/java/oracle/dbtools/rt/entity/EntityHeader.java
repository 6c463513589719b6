/*
 * Contract for a named header that may hold several string values, with typed single-value
 * accessors.
 */
package oracle.dbtools.rt.entity;

public interface EntityHeader extends Comparable<EntityHeader>, Iterable<String> {

  long dateValue();
  int intValue();
  long longValue();
  
  boolean matches(CharSequence name);
  String name();

  String value();
  
  Iterable<String> values();
}
