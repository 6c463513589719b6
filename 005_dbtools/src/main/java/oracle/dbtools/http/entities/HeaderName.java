/*
 * A header name that keeps its original spelling for display and character access, but compares,
 * tests equality and hashes on its lower-cased form.
 */
package oracle.dbtools.http.entities;

import java.util.Objects;

public class HeaderName implements CharSequence, Comparable<HeaderName> {

  static HeaderName from(CharSequence name) {
    // An existing HeaderName is returned as is; otherwise a new one is made, so from("Accept")
    // equals from("ACCEPT").
    if (name instanceof HeaderName) return (HeaderName)name; 
    return new HeaderName(name);
  }
  
  private final transient int hashCode;
  private final transient CharSequence name;
  private final String normalized;
  
  private HeaderName(CharSequence name) {
    this.name = name;
    this.normalized = name == null ? null : name.toString().toLowerCase();
    // The hash is taken once from the lower-cased name, consistent with equals.
    this.hashCode = Objects.hash(normalized);
  }

  String normalized() {
    return normalized;
  }

  @Override
  public char charAt(int index) {
    return name.charAt(index);
  }

  @Override
  public int compareTo(HeaderName o) {
    return normalized.compareTo(o.normalized);
  }
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof HeaderName))
      return false;
    HeaderName other = (HeaderName) obj;
    // Names with different cached hashes are rejected before the lower-cased strings are compared.
    return hashCode == other.hashCode &&
        Objects.equals(normalized, other.normalized);
  }
  @Override
  public int hashCode() {
    return hashCode;
  }
  @Override
  public int length() {
    return name.length();
  }
  @Override
  public CharSequence subSequence(int start, int end) {
    return name.subSequence(start, end);
  }
  @Override
  public String toString() {
    // A null name prints as "null".
    return name == null ? "null" : name.toString();
  }
}
