/*
 * A header backed by a list of values copied from the given sequences as Strings, with null values
 * skipped.
 */
package oracle.dbtools.http.entities;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Iterables;

class EntityHeaderImpl extends EntityHeaderBase implements EntityHeader {

  final List<String> values = new ArrayList<>();

  EntityHeaderImpl(CharSequence name, CharSequence...values) {
    this(name, Iterables.iterable(values));
  }

  public EntityHeaderImpl(CharSequence name, Iterable<? extends CharSequence> values) {

    super(name);

    // Null entries are dropped, so ("X", "a", null, "b") holds [a, b].
    for (CharSequence value : values) {
      if (value != null) {
        this.values.add(value.toString());
      }
    }
  }


  @Override
  public Iterable<String> values() {
    return values;
  }
}
