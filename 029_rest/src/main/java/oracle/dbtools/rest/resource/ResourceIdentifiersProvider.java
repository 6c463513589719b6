/*
 * Joins identifier values into one URL path segment, URL-encoding each value and separating them
 * with commas. Text, numbers, booleans, timestamps and row ids are accepted, and a null value
 * becomes an empty entry. Any other type, or an empty input, throws IllegalArgumentException. The
 * varargs form wraps its array and delegates to the iterable form.
 */
package oracle.dbtools.rest.resource;

import java.sql.RowId;
import java.sql.Timestamp;
import java.util.Iterator;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ResourceIdentifiersProvider implements ResourceIdentifiers {
  
  public String encode(Iterable<?> identifiers) {
    StringBuilder encoded = new StringBuilder();
    Iterator<?> iter = identifiers.iterator();
    // An empty input has nothing to encode, so it is refused rather than giving an empty segment.
    if (!iter.hasNext()) {
      throw new IllegalArgumentException();
    }
    while (iter.hasNext()) {
      Object value = iter.next();
      boolean lastElement = !iter.hasNext();
      if (value instanceof CharSequence) {
        /* Protect against trailing / */
        String text = value.toString();
        // Only the last text value keeps a trailing slash unescaped: for "dir/" the encoded "dir"
        // is followed by a raw '/'.
        if (lastElement && text.endsWith("/")) {
          String escaped = URLEncoding.encode(text.substring(0, text.length() - 1));
          encoded.append(escaped);
          encoded.append('/');
        } else {
          String escaped = URLEncoding.encode(value.toString());
          encoded.append(escaped);
        }
      } else if (value instanceof Number || value instanceof Boolean) {
        String escaped = URLEncoding.encode(value.toString());
        encoded.append(escaped);
      } else if (value instanceof Timestamp) {
        Timestamp ts = (Timestamp)value;
        // Timestamps go through Timestamps.toString before encoding, not through their own
        // toString.
        encoded.append(URLEncoding.encode(Timestamps.toString(ts)));
      } else if (value instanceof RowId) {
        RowId rowid = (RowId) value;
        encoded.append(URLEncoding.encode(rowid.toString()));
      } else if (value != null) {
        // TODO: Date Format?
        throw new IllegalArgumentException();
      }
      // The comma is added even after a null value, so ("a", null, "b") gives encoded a, an empty
      // entry and encoded b.
      if (!lastElement) {
        encoded.append(',');
      }
    }
    return encoded.toString();
  }

  public String encode(Object... identifiers) {
    return encode(Iterables.iterable(identifiers));
  }
  
}
