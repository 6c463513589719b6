/*
 * Wraps a common-layer locale preference and forwards choose, firstPreference and iteration to it
 * unchanged. The preference(RequestEntity) factory builds one from the request's Accept-Language
 * header.
 */
package oracle.dbtools.rt.locale;

import java.net.URI;
import java.util.Iterator;
import java.util.Locale;

import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Choose a URI based on a locales preferences.
 */
public class LocalePreference implements oracle.dbtools.common.locale.LocalePreference
{
  private final oracle.dbtools.common.locale.LocalePreference target;
  
  /**
   * Private, so instances come only from preference(RequestEntity) or DEFAULT.
   */
  private LocalePreference( oracle.dbtools.common.locale.LocalePreference target )
  {
    this.target = target;
  }

  @Override
  public URI choose( URI root )
  {
    return target.choose( root );
  }

  @Override
  public Locale firstPreference()
  {
    return target.firstPreference();
  }

  @Override
  public Iterator<Locale> iterator()
  {
    return target.iterator();
  }
  
  public static LocalePreference preference( RequestEntity request )
  {
    // A null request short-circuits to the shared DEFAULT instance, before any header is read.
    if( request == null )
      return DEFAULT;
    
    String acceptLanguage = null;
    EntityHeader h = request.headers().header( HttpHeader.ACCEPT_LANGUAGE );
    // When the header is absent, acceptLanguage stays null and is passed as null to
    // LocalePreferences.
    if( h != null )
      acceptLanguage = h.value();
    return new LocalePreference( LocalePreferences.INSTANCE.preference( acceptLanguage ) ); 
  }
  
  /**
   * Delegates to the shared LocalePreferences singleton, so it affects every later preference()
   * call.
   */
  public static void reset()
  {
    LocalePreferences.INSTANCE.reset();
  }
  
  public final static LocalePreference DEFAULT = new LocalePreference( oracle.dbtools.common.locale.LocalePreference.DEFAULT );  
}
