/*
 * Implements every EntityHeader method except values(), deriving the single-value accessors from
 * one string. value() takes Iterables.first(values()). dateValue, intValue and longValue parse
 * that string and return -1 when it is null. Name comparison ignores case, both in matches and in
 * compareTo, which delegates to Entities.compareTo. toString renders "Name: v1, v2" through
 * Entities.string.
 */
package oracle.dbtools.rt.entity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import oracle.dbtools.common.util.Iterables;

public abstract class EntityHeaderBase implements EntityHeader {
  
  protected EntityHeaderBase(final CharSequence name) {
    this.name = name.toString();
  }
  
  @Override
  public int compareTo(final EntityHeader eh2) {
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
		// A null name never matches; it does not throw.
		if (name==null) return false;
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
    return Iterables.first(values());
  }
  
  @Override
  abstract public Iterable<String> values();
  
  /**
   * Expects the "EEE, dd MMM yyyy HH:mm:ss z" form with US month and day names. A value that does
   * not parse is rethrown as an unchecked RuntimeException.
   */
  static long toDateLong(final String value) {
    try {
      if (null == value) {
        return -1;
      } else {
        final Date d;
        synchronized (RFC_822_FORMAT) {
          d = RFC_822_FORMAT.parse(value);
        }
        return d.getTime();
      }
    } catch (final ParseException e) {
      throw new RuntimeException(e);
    }
  }
  
  static int toInt(final String value) {
    if (value == null) {
      return -1;
    } else {
      // Non-numeric text throws NumberFormatException. A header whose value is "-1" gives the same
      // result as a missing value.
      return Integer.parseInt(value);
    }
  }
  
  static long toLong(final String value) {
    if (value == null) {
      return -1;
    } else {
      return Long.parseLong(value);
    }
  }
  
  /**
   * This shared formatter is not thread-safe, so it is used only while holding its lock.
   */
  private static final DateFormat RFC_822_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
  
  /**
   * The name keeps the case it was given. Case is folded only when comparing.
   */
  private final String name;
}
