/*
 * Header collection keyed by lower-cased name in a LinkedHashMap, so lookups ignore case and
 * iteration follows insertion order. Iteration yields each header's own name as given, and
 * header(name) lower-cases its argument before the lookup. When two input headers share a name
 * apart from case, the later one replaces the earlier but keeps its position. Entities.merge
 * builds on this by feeding existing headers first and new ones second.
 */
package oracle.dbtools.rt.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;

class EntityHeadersImpl implements EntityHeaders {
  
  EntityHeadersImpl(final EntityHeader... headers) {
    for (final EntityHeader h : headers) {
      this.headers.put(h.name().toLowerCase(), h);
    }
  }
  
  EntityHeadersImpl(final Iterator<EntityHeader> headers) {
    while (headers.hasNext()) {
      final EntityHeader h = headers.next();
      this.headers.put(h.name().toLowerCase(), h);
    }
  }

  @Override
  public int compareTo(final EntityHeaders o) {
    // Maps both collections from names to headers and compares the two sequences with
    // Iterables.compare. Entities.equals treats a result of zero as equality.
    return Iterables.compare(
      Iterables.transform(
        this,
        new NameToHeader(this)),
      Iterables.transform(
        o,
        new NameToHeader(o)));
  }

  @Override
  public EntityHeader header(final CharSequence name) {
    // Returns null when no header matches. A null name throws NullPointerException at toString.
    final EntityHeader h = headers.get(name.toString().toLowerCase());
    return h;
  }
  
  @Override
  public Iterator<String> iterator() {
    return Iterators.transform(
      headers.values().iterator(),
      HEADER_TO_NAME);
  }
  
  @Override
  public String toString() {
    return Entities.toString(this);
  }

  private static final class HeaderToName implements Transform<EntityHeader, String> {

    @Override
    public String apply(final EntityHeader header) {
      return header.name();
    }
  }

  /**
   * Stateless, so one shared instance serves every iterator.
   */
  private static final HeaderToName HEADER_TO_NAME = new HeaderToName();

  private static final class NameToHeader implements Transform<String, EntityHeader> {
    
    private NameToHeader(final EntityHeaders headers) {
      this.headers = headers;
    }
    
    @Override
    public EntityHeader apply(final String name) {
      return headers.header(name);
    }
    
    private final EntityHeaders headers;
  }

  private final Map<String, EntityHeader> headers = new LinkedHashMap<String, EntityHeader>();
}
