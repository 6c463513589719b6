/*
 * Turns Accept-Language header values into a LocalePreference of locales ordered by the quality
 * parser, returning LocalePreference.DEFAULT for a null request, an empty header or a header
 * yielding no locales. The static BEST_MATCHES cache maps a root URI and a preference to the
 * existing localized subdirectory that fits best, using bestMatch and asPath; reset clears that
 * shared cache.
 */
package oracle.dbtools.common.locale;

import java.net.URI;
import java.util.Enumeration;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.headers.QualityValue;
import oracle.dbtools.common.headers.QualityValuesParser;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TransformCache;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Default implementation of the {@link LocalePreferences} service.
 * 
 * <p>
 * Uses the Accept-Language headers of an {@link HttpServletRequest} to determine an incoming
 * request's user-preferred languages.
 */
@Provides
public class LocalePreferencesProvider implements LocalePreferences {

  @Inject
  LocalePreferencesProvider() {}

  @Override
  public LocalePreference preference(HttpServletRequest request) {
    if (request == null) {
      return LocalePreference.DEFAULT;
    }
    // Every Accept-Language header line in the request is passed on, so the parser sees all of
    // them.
    Enumeration<String> values = request.getHeaders(ACCEPT_LANGUAGE);
    return preference(Iterables.iterable(Iterators.iterator(values)));
  }

  @Override
  public LocalePreference preference(String acceptLanguage) {
    if (NullOrEmpty.nullOrEmpty(acceptLanguage)) {
      return LocalePreference.DEFAULT;
    }
    return preference(Iterables.iterable(new String[] {acceptLanguage}));
  }

  /** Clear any cached location information. */
  @Override
  public void reset() {
    BEST_MATCHES.clear();
  }

  private LocalePreference preference(Iterable<String> headerValues) {
    Iterable<Locale> prefs = parser.ordered(headerValues);
    if (NullOrEmpty.nullOrEmpty(prefs)) {
      return LocalePreference.DEFAULT;
    }
    return new LocalePreferenceImpl(prefs);
  }

  /**
   * Tries paths in Constraint declaration order and returns the first that exists, or null; for
   * locale fr-CA that is fr_CA/, then fr/, then fr_CA/ again because there is no variant.
   */
  private static URI bestMatch(URI root, Locale locale) {
    URI candidate = null;
    for (Constraint constraint : Constraint.values()) {
      candidate = URIs.resolve(root, asPath(locale, constraint));
      if (URIs.exists(candidate)) {
        break;
      }
      candidate = null;
    }
    return candidate;
  }

  private static String asPath(Locale locale, Constraint constraint) {
    StringBuilder b = new StringBuilder();
    // Language is lowercased and country and variant uppercased, so Locale("pt","br") under
    // COUNTRY gives pt_BR/.
    b.append(locale.getLanguage().toLowerCase());
    String country = locale.getCountry().toUpperCase();
    // An empty country or variant is skipped, so a language-only locale gives just its language
    // for every constraint, such as en/.
    if ((constraint == Constraint.COUNTRY || constraint == Constraint.VARIANT) && !NullOrEmpty.nullOrEmpty(country)) {
      b.append('_');
      b.append(country);
    }
    String variant = locale.getVariant().toUpperCase();
    if (constraint == Constraint.VARIANT && !NullOrEmpty.nullOrEmpty(variant)) {
      b.append('_');
      b.append(variant);
    }
    b.append('/');
    return b.toString();
  }

  /**
   * Parser state is per instance, while BEST_MATCHES is shared by every instance.
   */
  private final QualityValuesParser<Locale> parser = new QualityValuesParser<Locale>(new LocaleFactory());

  static final TransformCache<Pair<URI, LocalePreference>, URI> BEST_MATCHES = new TransformCache<Pair<URI, LocalePreference>, URI>(
      new BestLocaleMatch(), false);
  static final Locale DEFAULT_LOCALE = new Locale("en");

  private static final String ACCEPT_LANGUAGE = "Accept-Language";

  private static enum Constraint {
    COUNTRY, LANGUAGE, VARIANT;
  }

  /**
   * Helper to turn a quality value into a {@link Locale}.
   */
  private static class LocaleFactory implements QualityValue.Factory<Locale> {
    @Override
    public Locale apply(String langRegion) {
      // Only the first two dash-separated parts count: en-us becomes en_US, while zh-Hant-TW has
      // three parts and keeps only zh.
      String[] lr = langRegion.split("-");
      Locale locale = new Locale(lr[0].toLowerCase());
      if (lr.length == 2) {
        locale = new Locale(lr[0].toLowerCase(), lr[1].toUpperCase());
      }
      return locale;
    }
  }

  /**
   * Helper to find the best fitting localized URI root.
   */
  private static class BestLocaleMatch implements Transform<Pair<URI, LocalePreference>, URI> {
    @Override
    public URI apply(Pair<URI, LocalePreference> x) {
      URI root = x.first();
      LocalePreference pref = x.second();
      // With an empty preference the loop never runs, so the root is returned without trying the
      // default locale.
      URI candidate = root;
      for (Locale locale : pref) {
        candidate = bestMatch(root, locale);
        if (candidate != null) {
          break;
        }
      }
      // When no preferred locale has a directory, English is tried before falling back on the root
      // itself.
      if (candidate == null) {
        candidate = bestMatch(root, DEFAULT_LOCALE);
      }
      if (candidate == null) {
        candidate = root;
      }
      return candidate;
    }
  }
}
