package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * Provides an ordered list of preferred locales.
 */
public interface LocalePreference extends Iterable<Locale> {
   
   /**
    * The user's first preference in terms of locale.
    * 
    * @return The preferred locale for the current user.
    */
   Locale firstPreference();
}
