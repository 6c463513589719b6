/*
 * Collects headers in call order and turns them into an EntityHeadersImpl on build().
 * EntityHeadersImpl keys headers by lower-cased name. When a name is added twice in any case, the
 * first one's position is kept but the last one's values win.
 */
package oracle.dbtools.rt.entity;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Iterables;

/**
 * <p>
 * Creates immutable instances of {@link EntityHeaders}.
 * </p>
 */
public class EntityHeadersBuilder {
  
  @Override
  public String toString() {
    return headers.toString();
  }

  EntityHeadersBuilder() {
    // package-private constructor
  }

  public EntityHeaders build() {
    // Copies the list into an array, so adding to the builder afterwards does not change headers
    // already built.
    return new EntityHeadersImpl(headers.toArray(new EntityHeader[headers.size()]));
  }
  
  public EntityHeadersBuilder header(final CharSequence name, final CharSequence... values) {
    headers.add(new EntityHeaderImpl(name, values));
    return this;
  }
  
  public EntityHeadersBuilder headers(final EntityHeader... headers) {
    for (EntityHeader header : headers) {
      this.headers.add(header);
    }
    return this;
  }
  
  public EntityHeadersBuilder headers(final EntityHeaders headers) {
    // Each header is looked up by name and added as the same object, not a copy.
    for (final String name : headers) {
      this.headers.add(headers.header(name));
    }
    return this;
  }

  
  public <T extends CharSequence> EntityHeadersBuilder header(final CharSequence name, final Iterable<T> values) {
      final List<T> all = new ArrayList<T>();
      Iterables.add(all, values);
      // EntityHeaderImpl copies the values here, so the caller's iterable can change afterwards
      // without affecting this header.
      headers.add(new EntityHeaderImpl(name, values));
      return this;
  }
  
  /**
   * Takes alternating names and values. For example, ("Content-Type", "text/csv", "ETag", null)
   * adds only Content-Type, because a pair with a null value is skipped. An odd-length array
   * throws ArrayIndexOutOfBoundsException at its last name.
   */
  public EntityHeadersBuilder headers(final CharSequence... headerPairs) {
    for (int i = 0; i < headerPairs.length; i++) {
        final CharSequence name = headerPairs[i];
        final CharSequence value = headerPairs[++i];
        if (value != null) header(name, value);
      }
      return this;
  }
  


  private final List<EntityHeader> headers = new ArrayList<EntityHeader>();
}
