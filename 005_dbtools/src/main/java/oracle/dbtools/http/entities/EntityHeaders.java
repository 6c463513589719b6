/*
 * A case-insensitive collection of HTTP headers, with a Builder for derived copies. modify()
 * starts a builder over the current headers, and build() produces the result of the edits.
 */
package oracle.dbtools.http.entities;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.ords.embed.http.HeaderName;
import oracle.dbtools.ords.embed.http.HttpHeaders;

public interface EntityHeaders extends HttpHeaders, HasSize {

  /**
   * Collects additions, replacements and removals, and applies them to any base headers only when
   * build() is called.
   */
  public static interface Builder  {

    public Builder add(CharSequence name, CharSequence...values);

    public Builder add(CharSequence name, Iterable<? extends CharSequence> values);

    public Builder add(CharSequence name, String value);
    public Builder add(EntityHeaders existing);
    
    /**
     * Arguments alternate header name and value.
     */
    public Builder addHeaders(CharSequence...headerPairs);

    EntityHeaders build();
    public Builder merge(EntityHeaders replacements);
    public Builder remove(CharSequence name);
    public Builder remove(CharSequence name, CharSequence...additionalHeaders);

    public Builder set(CharSequence name, String value);
  }

  public static EntityHeaders empty() {
    return Entities.empty();
  }



  @Override
  public ImmutableCollection<Map.Entry<HeaderName,String>> entries();

  @Override
  public boolean equals(Object obj);



  @Override
  default public String get(Object name) {
    EntityHeader header = header(name.toString());
    return header == null ? null : header.value();
  }

  public EntityHeader header(CharSequence name);

  public Set<String> headerNames();
  @Override
  public int hashCode();
  @Override
  public default boolean isEmpty() {
    return HttpHeaders.super.isEmpty();
  }


  /**
   * Starts a builder seeded with these headers.
   */
  public EntityHeaders.Builder modify();

  @Override
  default public int size() {
    return HttpHeaders.super.size();
  }
  
  @Override
  public String toString();
}
