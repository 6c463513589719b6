/*
 * Looks up localized message text for the generator package from one resource bundle, which is
 * loaded once for the default locale when the class initializes and is held by a private
 * singleton. The static getters delegate to that singleton's *Impl methods, which turn a missing
 * key into the marker !key! rather than throwing. The string constants name bundle keys. from()
 * wraps a key and its arguments in a TranslatableMessage for later rendering instead of resolving
 * the text now. getBundle(Locale) loads a separate bundle on each call for other locales.
 */
package oracle.dbtools.rest.resource.generator;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ResourceGeneratorMessages {
	public static final String 	PLSQL_DESCRIPTION                             = "PLSQL_DESCRIPTION";
	public static final String 	ForbiddenByDispatchHook                       = "ForbiddenByDispatchHook";
	public static final String 	JSON_ITEM_LABEL                               = "JSON_ITEM_LABEL";
	public static final String 	ResourceNotPaginated                          = "ResourceNotPaginated";
	public static final String 	PLSQL_LABEL                                   = "PLSQL_LABEL";
	public static final String 	CSV_DESCRIPTION                               = "CSV_DESCRIPTION";
	public static final String 	ERROR_OUTBOUND_PARAMETER                      = "ERROR_OUTBOUND_PARAMETER";
	public static final String 	InsufficientInheritPrivileges                 = "InsufficientInheritPrivileges";
	public static final String 	DispatchHookError                             = "DispatchHookError";
	public static final String 	INVALID_CONNECTION_INJECTION                  = "INVALID_CONNECTION_INJECTION";
	public static final String 	JSON_FEED_LABEL                               = "JSON_FEED_LABEL";
	public static final String 	NoStatementFound                              = "NoStatementFound";
	public static final String 	DispatchHookMissing                           = "DispatchHookMissing";
	public static final String 	CreateConstraintViolation                     = "CreateConstraintViolation";
	public static final String 	DeleteMissingFilter                           = "DeleteMissingFilter";
	public static final String 	InvalidIdentifier                             = "InvalidIdentifier";
	public static final String 	ORDS_METADATA_NOT_FOUND                       = "ORDS_METADATA_NOT_FOUND";
	public static final String 	JSON_QUERY_DESCRIPTION                        = "JSON_QUERY_DESCRIPTION";
	public static final String 	IdentifierMustBeDeclared                      = "IdentifierMustBeDeclared";
	public static final String 	JSON_QUERY_SINGLE_DESCRIPTION                 = "JSON_QUERY_SINGLE_DESCRIPTION";
	public static final String 	CSV_LABEL                                     = "CSV_LABEL";
	public static final String 	MEDIA_DESCRIPTION                             = "MEDIA_DESCRIPTION";
	public static final String 	JSON_QUERY_LABEL                              = "JSON_QUERY_LABEL";
	public static final String 	ErrorDuringEvaluationOfResource               = "ErrorDuringEvaluationOfResource";
	public static final String 	JSON_COLLECTION_LABEL                         = "JSON_COLLECTION_LABEL";
	public static final String 	JSON_ITEM_DESCRIPTION                         = "JSON_ITEM_DESCRIPTION";
	public static final String 	JSON_COLLECTION_DESCRIPTION                   = "JSON_COLLECTION_DESCRIPTION";
	public static final String 	JSON_QUERY_SINGLE_LABEL                       = "JSON_QUERY_SINGLE_LABEL";
	public static final String 	JSON_FEED_DESCRIPTION                         = "JSON_FEED_DESCRIPTION";
	public static final String 	ProblemRecognizingXMLModule                   = "ProblemRecognizingXMLModule";
	public static final String 	MEDIA_LABEL                                   = "MEDIA_LABEL";
	public static final String 	TableViewNotFound                             = "TableViewNotFound";
	

  /**
   * A compile-time constant, so it is already set when INSTANCE is built; ResourceBundle.getBundle
   * throws MissingResourceException if no bundle of this name is found, and that exception would
   * fail class initialization.
   */
  private static final String BUNDLE_NAME = "oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages";
  private static final ResourceGeneratorMessages INSTANCE = new ResourceGeneratorMessages();
  /**
   * Resolved with the JVM default locale at construction, so later changes to the default locale
   * do not affect get, format or getInteger.
   */
  private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),  ResourceGeneratorMessages.class.getClassLoader());
  
  private ResourceGeneratorMessages(){}
  
  public static TranslatableMessage from(String messageId)
  {
    // Passes an empty argument array so that messages without placeholders go through the same
    // path.
    return from(messageId, new Object[0]);
  }
  
  public static TranslatableMessage from(String messageId, final Object ... arguments){
    return new TranslatableMessage(ResourceGeneratorMessages.class, messageId, "", arguments);
  }

  protected String getStringImpl(final String key) {
    try {
      return m_bundle.getString(key);
    } catch (MissingResourceException e) {
      // A missing key yields text such as !NoStatementFound!, so absent text shows up in the
      // output instead of raising an exception.
      return '!' + key + '!';
    }
  }

  public static String getString(final String key) {
    return INSTANCE.getStringImpl(key);
  }
  public static String get(final String key) {
    return getString(key);
  }

  protected String formatImpl(final String key, final Object ... arguments) {
    try {
      // MessageFormat substitutes {0}, {1} and so on by position: for example, the pattern "{0}
      // not found" with the argument "EMP" gives "EMP not found". A missing key returns the same
      // !key! marker, without formatting.
      return MessageFormat.format(m_bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  public static String format(final String key, final Object ... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  public final Integer getIntegerImpl(final String key) {
      String s = getStringImpl(key);
      // A single-letter value is read as its character code, so "A" gives 65. Any other value must
      // parse as a decimal integer, or Integer.valueOf throws NumberFormatException; the !key!
      // marker returned for a missing key also ends that way.
      if(s.length() == 1 && Character.isLetter(s.charAt(0))) {
          return new Integer(s.charAt(0));
      } else {
          return Integer.valueOf(s);
      }
  }

  public static Integer getInteger(final String key) {
    return INSTANCE.getIntegerImpl(key);
  }
    /**
     * Returns a resource bundle based on the specified locale.
     *
     * @param locale Locale to use to look up resource bundle.
     * @return resource bundle
     */
    public static ResourceBundle getBundle(final Locale locale) {
      // A null locale falls back to the default locale.
      return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null ? Locale.getDefault() : locale), ResourceGeneratorMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
      // Returns the bundle loaded once at class initialization, not the result of a fresh lookup.
      return INSTANCE.m_bundle;
    }
}
