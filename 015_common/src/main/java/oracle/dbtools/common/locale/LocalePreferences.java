package oracle.dbtools.common.locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Works out the locales a client prefers, from its {@code Accept-Language} header.
 */
public interface LocalePreferences {

	/**
	 * A single shared provider, so reset() clears remembered folder choices for every caller.
	 */
	LocalePreferences INSTANCE = new LocalePreferencesProvider();

	LocalePreference preference(HttpServletRequest request);

	LocalePreference preference(String acceptLanguage);

	/**
	 * Forgets the folder choices remembered so far.
	 */
	void reset();
}
