/*
 * Accumulates header edits in two multimaps, plain additions and replacements, and applies them to
 * the optional base headers only in build(). Additions append values, while set, merge and remove
 * record replacements; remove is stored as a shared marker value. set and remove discard earlier
 * additions for that name, while a later add turns a pending set value into an addition. build()
 * copies the base entries, then the additions, then applies the replacements.
 */
package oracle.dbtools.http.entities;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.ords.embed.http.HeaderName;
import oracle.dbtools.http.entities.EntityHeaders.Builder;

class EntityHeadersBuilder implements EntityHeaders.Builder {

	/**
	 * Base headers, or null when the builder was created through Entities.headers().
	 */
	private final EntityHeaders existing;
  private final ImmutableMultiMap.Builder<HeaderName, String> extraHeaders;
  private final ImmutableMultiMap.Builder<HeaderName, String> replacementHeaders;
  // Replacement value marking a header for removal; compared by identity
  private static final Object REMOVE_MARKER = "!"; 
  
	EntityHeadersBuilder(EntityHeaders existing) {
	  this.existing = existing; 
		this.extraHeaders = Immutables.multiMaps().builder();
		this.replacementHeaders = Immutables.multiMaps().builder();
	}

	@Override
	public EntityHeadersBuilder add(CharSequence name, CharSequence... values) {

	  HeaderName normalized = HeaderName.from(name);
    for (CharSequence value : values) {
      if (value != null) {
        String text = value.toString();
        add(normalized, text);
      }
    }
    return this;
  }

  @Override
  public EntityHeadersBuilder add(CharSequence name, Iterable<? extends CharSequence> values) {
    
    HeaderName normalized = HeaderName.from(name);
    for (CharSequence value : values) {
      if (value != null) {
        String text = value.toString();
        add(normalized, text);
      }
    }
    return this;
  }

  @Override
  public Builder add(CharSequence name, String value) {
    if (value != null) {
      HeaderName normalized = HeaderName.from(name);
      // A pending set value for this name is moved into the additions, so the new value joins it
      // rather than being overridden at build. A pending removal marker stays in place, so
      // remove("A") then add("A","x") ends with A: x.
      String existing = replacementHeaders.get(normalized);
      if (existing != null && existing != REMOVE_MARKER) {
        extraHeaders.add(normalized, existing);
        replacementHeaders.remove(normalized);
      }
      extraHeaders.add(normalized, value);
    }
    return this;
  }
	
  @Override
  public Builder add(EntityHeaders existing) {
    

    // Each entry is copied as its own addition, so names repeat for multi-valued headers.
    for (Map.Entry<? extends CharSequence, ? extends String> header : existing.entries()) {
      add(header.getKey(), header.getValue());
    }
    return this;
  }
  
  // headerPairs alternates header names and values
  @Override
  public EntityHeadersBuilder addHeaders(CharSequence...headerPairs) {
    
    // Expects an even length: index i holds a name and i+1 holds its value, and the pre-increment
    // skips past the value. A pair with a null value is skipped.
    for (int i = 0; i < headerPairs.length; i++) {
      CharSequence name = headerPairs[i];
      CharSequence value = headerPairs[++i];
      if (value != null) {
        add(name, value);
      }
    }
    
    return this;
  }

  @Override
  public EntityHeaders build() {
    // With base headers and no edits, the base instance itself is returned.
    if (existing != null && 
        extraHeaders.isEmpty() &&
        replacementHeaders.isEmpty())
      return existing;
    
    ImmutableMultiMap.Builder<HeaderName,String> modified = Immutables.multiMaps().builder();
    if (existing != null) {
      for (Map.Entry<HeaderName, String> entry : existing.entries()){
        modified.add(entry.getKey(), entry.getValue());
      }
    }
    
    for (Map.Entry<HeaderName, String> entry : extraHeaders.build().entries()){
      HeaderName name = entry.getKey();
      String value = entry.getValue();
      modified.add(name, value);
    }
    // Replacements run after additions, so set and merge override any values added for the
    // same name, and remove drops those added before it.
    for (Map.Entry<HeaderName, String> entry : replacementHeaders.build().entries()){
      HeaderName name = entry.getKey();
      String value = entry.getValue();
      // A removal clears both the base values and the added values, then restores the additions
      // for that name, which are only those made after the remove.
      if (REMOVE_MARKER == value) {
        modified.remove(name);
        for (Map.Entry<HeaderName, String> extra : extraHeaders.build().entries()) {
          if (name.equals(extra.getKey()))
            modified.add(name, extra.getValue());
        }
      } else
        modified.set(name, value);
    }
    return new EntityHeadersImpl(modified.build());
  }
  
  @Override
  public EntityHeadersBuilder merge(EntityHeaders replacements) {

    for (Map.Entry<HeaderName, String> entry : replacements.entries()){

      HeaderName name = entry.getKey();
      String value = entry.getValue();

      // Unlike set and remove, this leaves earlier additions for the name in extraHeaders.
      replacementHeaders.set(name, value);
    }
    return this;
  }

  @Override
  public EntityHeadersBuilder remove(CharSequence name) {
    HeaderName normalized = HeaderName.from(name.toString());
    
    // The marker is cast to String to fit the map; earlier additions for the name are discarded.
    replacementHeaders.set(normalized, (String) REMOVE_MARKER);
    extraHeaders.remove(normalized);
    return this;
  }
  
  @Override
  public EntityHeadersBuilder remove(CharSequence name, CharSequence... additionalHeaders) {
    remove(name);
    for (CharSequence also : additionalHeaders) {
      remove(also);
    }
    return this;
  }


  @Override
  public Builder set(CharSequence name, String value) {
    // Earlier additions for the name are dropped, so add("A","1") then set("A","2") leaves only
    // the replacement value 2.
    HeaderName normalized = HeaderName.from(name);
    replacementHeaders.set(normalized, value);
    extraHeaders.remove(normalized);
    return this;
  }
  
  public int size() {
    
    // Counts only pending additions, not base headers or replacements.
    return extraHeaders.size();
  }
  
  @Override
  public String toString() {
    return build().toString();
  }


}
