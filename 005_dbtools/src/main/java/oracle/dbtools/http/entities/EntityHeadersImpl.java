/*
 * Immutable headers held in a multimap keyed by case-insensitive HeaderName. The distinct display
 * names and the hash code are computed once, in the constructor. Lookups wrap the matching values
 * in a new EntityHeaderImpl, and modify() hands this instance to a builder as its base.
 */
package oracle.dbtools.http.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.ords.embed.http.HeaderName;

class EntityHeadersImpl implements EntityHeaders {

  private final transient Set<String> headerNames;
  private final ImmutableMultiMap<HeaderName, String> headers;
  private final transient int hashCode;

  EntityHeadersImpl(ImmutableMultiMap<HeaderName, String> headers) {
    this.headers = headers;
    ImmutableSet.Builder<String> names = Immutables.sets().builder();
    Set<String> existing = new HashSet<>();
    // Keep the first spelling seen for each case-insensitive header name
    for (HeaderName name : headers.keySet()){
      String normalized = name.normalized();
      if (!existing.contains(normalized)) {
        existing.add(normalized);
        names.add(name.toString());
      }
    }
    headerNames = names.build();
    // Hashing once works because headers is immutable; equals checks the cached hashes first to
    // reject unequal instances quickly.
    hashCode = Objects.hash(headers);
  }

  @Override
  public ImmutableCollection<Map.Entry<HeaderName, String>> entries() {
    return headers.entries();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Only other EntityHeadersImpl instances can be equal, and they are compared by their header
    // multimaps.
    if (!(obj instanceof EntityHeadersImpl))
      return false;
    EntityHeadersImpl other = (EntityHeadersImpl) obj;
    return hashCode == other.hashCode &&
        Objects.equals(headers, other.headers);
  }
  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public EntityHeader header(CharSequence name) {
    // Wrapping the argument makes the lookup case-insensitive. The returned header keeps the
    // caller's spelling as its name, each call builds a new header object, and null is returned
    // when the name is absent.
    HeaderName normalized = HeaderName.from(name);
    if (headers.containsKey(normalized)) {
      Collection<String> matches = headers.values(normalized);
      EntityHeader h = header(normalized, matches);
      return h ;
    }
    return null;
  }

  @Override
  public Set<String> headerNames() {
    return headerNames;
  }

  @Override
  public boolean isEmpty() {
    return headers.isEmpty();
  }

  /**
   * Exposes the underlying map from each name to its values.
   */
  public Map<HeaderName,Collection<String>> map() {
    return headers.map();
  }
  
  @Override
  public Builder modify() {
    // The builder keeps this instance as its base and returns it unchanged if no edits are made.
    EntityHeadersBuilder b = new EntityHeadersBuilder(this);
    return b;
  }

  @Override
  public int size() {
    return headers.size();
  }

  @Override
  public String toString() {
    return Entities.toString(this);
  }

  /**
   * Looks up by the key's text, case-insensitively.
   */
  public Collection<String> values(Object key) {
    HeaderName name = HeaderName.from(key.toString());
    return headers.values(name);
  }

  private EntityHeader header(CharSequence name, Collection<String> values) {
    return new EntityHeaderImpl(name, values);
  }

}
