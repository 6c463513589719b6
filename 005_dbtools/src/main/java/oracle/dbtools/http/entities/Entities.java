/*
 * Static factories and helpers for HTTP entity headers. Builders made here start with no base
 * headers, and request headers are copied one value at a time. The merge, compare and render
 * helpers back the EntityHeader and EntityHeaders implementations.
 */
package oracle.dbtools.http.entities;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.MaskedRenderer;

public final class Entities {

  public static int compareTo(EntityHeader eh1, EntityHeader eh2) {
    // Names compare case-insensitively, and values are compared only on a tie, so headers named
    // Accept and accept are ordered by their values.
    String name1 = eh1.name().toLowerCase(), name2 = eh2.name().toLowerCase();
    int c = name1.compareTo(name2);
    if (c == 0) {
      c = Iterables.compare(eh1.values(), eh2.values());
    }
    return c;
  }

  public static boolean equals(EntityHeaders h1, EntityHeaders h2) {
    return h1.equals(h2);
  }

  public static EntityHeader header(CharSequence name, CharSequence...values) {
    return new EntityHeaderImpl(name, values);
  }
  public static EntityHeaders.Builder headers() {
    return new EntityHeadersBuilder(null);
  }
  public static EntityHeaders headers(CharSequence...headerPairs) {
    // headerPairs alternate name and value, so ("A","1","B","2") gives A: 1 and B: 2.
    return headers().addHeaders(headerPairs).build();
  }

  public static EntityHeaders headers(HttpServletRequest request) {

    EntityHeaders.Builder headers = headers();
    // Each value of a repeated header becomes a separate entry under the same name.
    for (Enumeration<String> names = request.getHeaderNames(); 
        names.hasMoreElements();) {
      String name = names.nextElement();
      for (Enumeration<String> values = request.getHeaders(name);
          values.hasMoreElements();) {
        String value = values.nextElement();
        headers.add(name, value);
      }
    }
    return headers.build();
  }

  public static EntityHeaders merge(EntityHeaders existing, EntityHeaders newValues) {
    // Names present in newValues are recorded as replacements on the builder; existing names
    // absent from newValues are kept unchanged.
    EntityHeaders.Builder merged = existing.modify().merge(newValues);
    return merged.build();
  }

  public static String string(EntityHeader h) {
    // Renders as "Name: v1, v2".
    return h.name()+": "+Iterables.join(h, ", ");
  }

  public static String toString(EntityHeaders headers) {
    return MaskedRenderer.getInstance().render(headers.entries());
  }

  static EntityHeaders empty() {
    return EMPTY;
  }

  /**
   * One shared empty instance, returned by EntityHeaders.empty().
   */
  private static final EntityHeaders EMPTY = new EntityHeadersImpl(Immutables.multiMaps().empty());


  private Entities() {}
}
