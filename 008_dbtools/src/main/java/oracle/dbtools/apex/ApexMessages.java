/*
 * Resolves message keys against the ApexMessages resource bundle. The bundle is loaded once, for
 * the JVM default locale and through this class's loader, when the class initialises. Static
 * methods delegate to one private instance, so all callers share that bundle. Looking up a missing
 * key returns the key wrapped in exclamation marks instead of throwing. The from methods only wrap
 * a key and its arguments in a TranslatableMessage tied to this class, leaving the lookup to that
 * object.
 */
package oracle.dbtools.apex;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ApexMessages
{
  public static final String ModApex_6 = "ModApex.6";
  public static final String ModApex_5 = "ModApex.5";
  public static final String ModApex_4 = "ModApex.4";
  public static final String ModApex_3 = "ModApex.3";
  public static final String ModApex_2 = "ModApex.2";
  public static final String ModApex_1 = "ModApex.1";
  public static final String ModApex_0 = "ModApex.0";
  public static final String VALIDATION_FUNCTION_DESCRIPION = "VALIDATION_FUNCTION_DESCRIPION";
  public static final String MISC_DEFAULTPAGE_DESCRIPTION = "MISC_DEFAULTPAGE_DESCRIPTION";
  private static final String BUNDLE_NAME = "oracle.dbtools.apex.ApexMessages"; //$NON-NLS-1$
  /**
   * Sole instance; the private constructor routes every lookup through it.
   */
  private static final ApexMessages INSTANCE = new ApexMessages();
  /**
   * Fixed to the default locale at load time, so a later change of default locale does not reach
   * it; only getBundle(Locale) honours another locale.
   */
  private final ResourceBundle m_bundle =
    ResourceBundle.getBundle( BUNDLE_NAME, Locale.getDefault(), ApexMessages.class.getClassLoader() );

  private ApexMessages()
  {
  }

  /**
   * Returns a TranslatableMessage object for the given message Id.
   * 
   * @param messageId
   *          the message Id
   * @return the message
   */
  public static TranslatableMessage from( final String messageId )
  {
    return from( messageId, new Object[ 0 ] );
  }

  /**
   * Returns a TranslatableMessage object for the given message Id and arguments.
   * 
   * @param messageId
   *          the message Id
   * @param arguments
   *          the arguments to the message
   * @return the message
   */
  public static TranslatableMessage from( final String messageId, final Object... arguments )
  {
    return new TranslatableMessage( ApexMessages.class, messageId, "", arguments );
  }

  protected String getStringImpl( final String key )
  {
    try
    {
      return this.m_bundle.getString( key );
    }
    catch( final MissingResourceException e )
    {
      // For a key "x" absent from the bundle this yields "!x!", which makes missing keys visible
      // in output rather than failing the caller.
      return '!' + key + '!';
    }
  }

  public static String getString( final String key )
  {
    return ApexMessages.INSTANCE.getStringImpl( key );
  }

  public static String get( final String key )
  {
    return getString( key );
  }

  protected String formatImpl( final String key, final Object... arguments )
  {
    try
    {
      final String pattern = this.m_bundle.getString( key );
      // Arguments fill the {n} placeholders, so pattern "Hi {0}" with "world" gives "Hi world";
      // single quotes in the pattern follow MessageFormat quoting rules, unlike getStringImpl
      // which returns text as stored.
      return MessageFormat.format( pattern, arguments );
    }
    catch( final MissingResourceException e )
    {
      return '!' + key + '!';
    }
  }

  public static String format( final String key, final Object... arguments )
  {
    return ApexMessages.INSTANCE.formatImpl( key, arguments );
  }

  public final Integer getIntegerImpl( final String key )
  {
    final String s = getStringImpl( key );
    // A one-letter value yields its character code, so "A" gives 65. Any other value must parse as
    // a decimal integer or NumberFormatException is thrown, which includes the "!key!" text
    // returned for a missing key.
    if( s.length() == 1 && Character.isLetter( s.charAt( 0 ) ) )
    {
      return new Integer( s.charAt( 0 ) );
    }
    return Integer.valueOf( s );
  }

  public static Integer getInteger( final String key )
  {
    return INSTANCE.getIntegerImpl( key );
  }

  public static ResourceBundle getBundle( final Locale locale )
  {
    // A null locale falls back to the default one; each call does a fresh bundle lookup instead of
    // reusing m_bundle.
    return ResourceBundle.getBundle( BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, ApexMessages.class
      .getClassLoader() );
  }

  public static ResourceBundle getBundle()
  {
    return ApexMessages.INSTANCE.m_bundle;
  }
}
