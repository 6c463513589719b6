/*
 * Static helpers over varargs arrays: an insertion-ordered set, an equals-based membership test,
 * and concatenation of arrays or loose elements into one typed array. The multi-array overloads
 * nest the two-argument form.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class Arrays {
  @SafeVarargs
  public static <T> Set<T> asSet(T...ts) {
    Set<T> s = new LinkedHashSet<T>();
    s.addAll(java.util.Arrays.asList(ts));
    return s;
  }

  @SafeVarargs
  public static <T> boolean contains(T t1, T... ts) {
    boolean contains = false;
    for (T t2 : ts) {
      if (t1.equals(t2)) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  public static <T> T[] flatten(T[]... arrays) {
    List<T> flattened = new ArrayList<>();
    for (T[] array : arrays) {
      if (null != array) {
        flattened.addAll(java.util.Arrays.asList(array));
      }
    }
    for (T[] array : arrays) {
      if (null != array) {
        // The first non-null array supplies the runtime element type for toArray; if every array
        // is null there is no type to build from, so null is returned.
        return flattened.toArray(array);
      }
    }
    return null;
  }

  @SafeVarargs
  public static <T> T[] flatten(T[] array, T... objects) {
    List<T> flattened = new ArrayList<>(java.util.Arrays.asList(array));
    for (T object : objects) {
      if (null != object) {
        flattened.add(object);
      }
    }
    return flattened.toArray(array);
  }

  @SafeVarargs
  public static <T> T[] flatten(T[] array1, T[] array2, T...array3) {
    // Both calls bind to the two-argument form, so null elements of array2 and array3 are dropped
    // while those of array1 are kept.
    return flatten(array1, flatten(array2, array3));
  }

  @SafeVarargs
  public static <T> T[] flatten(T[] array1, T[] array2, T[] array3,
      T... array4) {
    return flatten(array1, flatten(array2, flatten(array3, array4)));
  }

  @SafeVarargs
  public static <T> T[] flatten(T[] array1, T[] array2, T[] array3,
      T[] array4, T... array5) {
    return flatten(array1, flatten(array2,
        flatten(array3, flatten(array4, array5))));
  }

}
