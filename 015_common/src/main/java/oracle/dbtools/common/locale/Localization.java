package oracle.dbtools.common.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * <p>
 * Enumeration of the supported localizations.
 * 
 * <p>
 * English is the default fallback.
 */
public enum Localization {

  DE("de"), //
  EN("en"), //
  ES("es"), //
  FR("fr"), //
  IT("it"), //
  JA("ja"), //
  KO("ko"), //
  PT("pt"), //
  ZH_CN("zh", "CN"), //
  ZH_TW("zh", "TW");

  private final Locale locale;

  Localization(String language) {
    this.locale = new Locale(language);
  }

  Localization(String language, String country) {
    this.locale = new Locale(language, country);
  }

  /** @return The Java {@link Locale}. */
  public Locale locale() {
    return locale;
  }

  /**
   * Get the resources of this localization.
   * 
   * <p>
   * A resource is looked up under this localization's base path (language, plus region if
   * given). If it is not found there, it is looked up under the base path of
   * {@link #defaultLocalization()}.
   * 
   * @param resources
   *          Originating resources to extend.
   * @return Resources for this localization, falling back on the default localization.
   */
  public Resources resources(final Resources resources) {

    // The fallback resources are built under the English base path, so any resource missing for
    // this localization is taken from English.
    Localization defaultL8n = defaultLocalization();
    Resources fallback = ResourcesContainer.builder(resources).base(defaultL8n.base()).build();

    Resources specific = ResourcesContainer.builder(resources).base(base()).build();
    return new LocalizedResources(fallback, specific);
  }

  /**
   * Gives the path prefix, for example "zh_CN/" for ZH_CN or "de/" for DE.
   */
  private String base() {
    StringBuilder b = new StringBuilder();
    b.append(locale.getLanguage().toLowerCase());
    String country = locale.getCountry();
    if (!NullOrEmpty.nullOrEmpty(country)) {
      b.append('_');
      b.append(country.toUpperCase());
    }
    b.append('/');
    return b.toString();
  }

  /** @return A default {@link Localization} to use when none is specified. */
  public static Localization defaultLocalization() {
    return EN;
  }

  /**
   * Choose the localization to use for the specified HTTP request based on the locales that the
   * caller prefers as given by the Accept-Language HTTP header in the request.
   * 
   * @param request The request.
   * @return The chosen localization to use for the request.
   */
  public static Localization choose(HttpServletRequest request) {
    return choose(LocalePreferences.INSTANCE.preference(request));
  }

  /**
   * Choose the localization to use for the specified locales.
   * 
   * <p>
   * The first locale in the {@code locales} parameter that matches a localization gets priority
   * ({@link #defaultLocalization()} is returned if none match).
   * 
   * @param locales The locales, in preference order.
   * @return The chosen localization.
   */
  public static Localization choose(Iterable<Locale> locales) {
    // Every locale is checked against every localization in declaration order, and the first match
    // returns at once; with no locales, or no match, English is returned.
    Localization chosen = defaultLocalization();
    for (Locale locale : locales) {
      for (Localization localization : values()) {
        if (matches(localization, locale)) {
          chosen = localization;
          return chosen;
        }
      }
    }
    return chosen;
  }

  /**
   * Localize the specified text.
   * 
   * @param text The text to localize.
   * @return The localized text.
   */
  public String localize(Translatable text) {
    if (text == null) {
      return null;
    }
    return text.toString(Iterables.iterable(new Locale[] {locale}));
  }

  private static boolean matches(String expected, String actual) {
    // An empty expected value never matches, so a locale without a country never counts as a
    // country match.
    return !NullOrEmpty.nullOrEmpty(expected) && expected.equals(actual);
  }

  /**
   * A country match alone counts, even with another language, because it is tested before the
   * language.
   */
  private static boolean matches(Localization localization, Locale locale) {
    boolean matches = false;
    String country = locale.getCountry();
    String language = locale.getLanguage();

    String localizationCountry = localization.locale.getCountry();
    String localizationLanguage = localization.locale.getLanguage();

    boolean matchesCountry = matches(country, localizationCountry);
    boolean matchesLanguage = matches(language, localizationLanguage);

    // An exact match on both language and country always wins.
    if (matchesCountry && matchesLanguage) {
      matches = true;
    }
    else if (!(matches = matchesCountry)) {
      // The country does not match, at best the language does...
      if (ZH_CN.locale().getLanguage().equals(localizationLanguage)) {
        // Special case for Chinese: never fall back on the language alone.
        // The user must give a matching country for that to be chosen.
        matches = false;
      }
      else {
        // A "language" match was the best we could do.
        matches = matchesLanguage;
      }
    }

    return matches;
  }

  /**
   * A container for pre-loaded localized {@link Resources}.
   */
  private static final class LocalizedResources implements Resources {

    private final Resources fallback;
    private final Resources specific;

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("LocalizedResources [specific=");
      builder.append(specific);
      builder.append(", fallback=");
      builder.append(fallback);
      builder.append("]");
      return builder.toString();
    }

    private LocalizedResources(Resources fallback, Resources specific) {
      this.fallback = fallback;
      this.specific = specific;
    }

    @Override
    public Resource get(Object key) {
      return get(key.toString());
    }

    @Override
    public Resource get(String path) {
      // Localized resources come first; the fallback is consulted only when the specific lookup
      // returns null.
      Resource resource = specific.get(path);
      if (resource == null) {
        resource = fallback.get(path);
      }
      return resource;
    }
  }
}
