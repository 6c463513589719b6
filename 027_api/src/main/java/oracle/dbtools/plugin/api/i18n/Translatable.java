package oracle.dbtools.plugin.api.i18n;

import java.util.Arrays;
import java.util.Locale;

/**
 * An interface to be implemented by classes whose {@link Object#toString()}
 * method is affected by translation.
 */
public interface Translatable {
   
   /**
    * A variant of {@link Object#toString()} that takes an ordered list of
    * {@link Locale locales} to inform translation.
    * @param l The list of locales that informs the translation of the return value.
    * @return The localized text as a string.
    */
   String toString(Iterable<Locale> l);
   
   /**
    * Translates this instance to text using the specified locale.
    * @param l The locale to use for this conversion.
    * @return The localized text as a string.
    */
   default String toString(Locale l) {
      // Arrays.asList yields a fixed-size, one-element list, so a single locale reaches the
      // Iterable overload as a one-item preference list.
      return toString(Arrays.asList(l));
   }
}
