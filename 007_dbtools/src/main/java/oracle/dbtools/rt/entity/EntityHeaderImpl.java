/*
 * Header backed by a list filled from the given values, converted to strings with null entries
 * dropped. values() returns that list itself, not a copy.
 */
package oracle.dbtools.rt.entity;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Iterables;

class EntityHeaderImpl extends EntityHeaderBase implements EntityHeader {
  
  final List<String> values = new ArrayList<String>();
  
  EntityHeaderImpl(CharSequence name, CharSequence... values) {
    this(name, Iterables.iterable(values));
  }
  
  public EntityHeaderImpl(final CharSequence name, final Iterable<? extends CharSequence> values) {
    super(name);
    for (final CharSequence value : values) {
      // Nulls are skipped, so a header built from only nulls has an empty value list.
      if (value != null) this.values.add(value.toString());
    }
  }

  @Override
  public Iterable<String> values() {
    return values;
  }
}
