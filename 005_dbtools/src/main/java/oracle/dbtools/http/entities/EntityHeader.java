/*
 * One header name with its ordered values, readable as text, number or date, and ordered by name.
 */
package oracle.dbtools.http.entities;

public interface EntityHeader extends Comparable<EntityHeader>, Iterable<String> {

  long dateValue();
  int intValue();
  long longValue();

  public String name();
  public String value();
  public Iterable<String> values();
  public boolean matches(CharSequence name);
}
