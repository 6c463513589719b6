/*
 * Shared behaviour for an entity header whose subclasses supply only the values. The first value
 * can be parsed as an RFC 822 date, an int or a long. Names match case-insensitively, and ordering
 * and text form go through Entities.
 */
package oracle.dbtools.http.entities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import oracle.dbtools.common.util.Iterables;

public abstract class EntityHeaderBase implements EntityHeader {

  private static final DateFormat RFC_822_FORMAT =
      new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

  /**
   * A null value gives -1; unparseable text is rethrown as a RuntimeException wrapping the
   * ParseException.
   */
  static long toDateLong(String value) {

    try {
      if (null==value) return -1;

      // SimpleDateFormat is not thread-safe
      Date d;
      synchronized (RFC_822_FORMAT) {
        d = RFC_822_FORMAT.parse(value);
      }
      long l = d.getTime();
      return l;
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A null value gives -1; non-numeric text throws NumberFormatException.
   */
  static int toInt(String value) {
    if (value == null) return -1;
    return Integer.parseInt(value);
  }

  /**
   * Same rules as toInt, for long values: -1 on null.
   */
  static long toLong(String value) {
    if (value == null) return -1;
    return Long.parseLong(value);
  }

  private final String name;

  protected EntityHeaderBase(CharSequence name) {
    this.name = name.toString();
  }

  @Override
  public int compareTo(EntityHeader eh2) {
    return Entities.compareTo(this, eh2);
  }

  @Override
  public long dateValue() {
    return toDateLong(value());
  }

  @Override
  public int intValue() {
    return toInt(value());
  }

  @Override
  public Iterator<String> iterator() {
    return values().iterator();
  }

  @Override
  public long longValue() {
    return toLong(value());
  }

  @Override
  public boolean matches(CharSequence name) {
    // A null name never matches; otherwise, for example, "content-type" matches a header named
    // "Content-Type".
    if (name == null) return false;
    return this.name.equalsIgnoreCase(name.toString());
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return Entities.string(this);
  }

  @Override
  public String value() {
    // The first value stands for the header, so for values [a, b] this returns a.
    return Iterables.first(values());
  }


  @Override
  public abstract Iterable<String> values(); 
}
