/*
 * Holds message keys as string constants and resolves them against one resource bundle, loaded for
 * the default locale when the class initializes. Static lookups delegate to a single private
 * instance, and a missing key yields the key wrapped in exclamation marks rather than an
 * exception. from builds TranslatableMessage objects that carry the key and arguments for later
 * formatting, while format applies MessageFormat at once. getBundle(Locale) loads a separate
 * bundle for another locale instead of returning the cached one.
 */
package oracle.dbtools.rt;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Externalized string constants and lookup of their translated text.
 */
public class ResourceTemplateMessages {	
	/**
	 * Each constant's value is its key in the bundle; the constant name is the key with the dot
	 * replaced by an underscore.
	 */
	public static final String ResourceModuleReader_0 = "ResourceModuleReader.0";
	public static final String ReTargetingDispatcher_1 = "ReTargetingDispatcher.1";
	public static final String ReTargetingDispatcher_0 = "ReTargetingDispatcher.0";
	public static final String ContentType_0 = "ContentType.0";
	public static final String JSONPayload_2 = "JSONPayload.2";
	public static final String BearerTokens_1 = "BearerTokens.1";
	public static final String HttpEndpointBase_2 = "HttpEndpointBase.2";
	public static final String JSONPayload_1 = "JSONPayload.1";
	public static final String Transcoders_0 = "Transcoders.0";
	public static final String BearerTokens_0 = "BearerTokens.0";
	public static final String HttpEndpointBase_1 = "HttpEndpointBase.1";
	public static final String JSONPayload_0 = "JSONPayload.0";
	public static final String HttpEndpointBase_0 = "HttpEndpointBase.0";
	public static final String ApprovalHandler_0 = "ApprovalHandler.0";
	public static final String FOP2PDFChunker_0 = "FOP2PDFChunker.0";
	public static final String OQuthAuthorization_0 = "OQuthAuthorization.0";
	public static final String LogonRealm_3 = "LogonRealm.3";
	public static final String ResourceTemplate_0 = "ResourceTemplate.0";
	public static final String LogonRealm_2 = "LogonRealm.2";
	public static final String ResourceHandlerReader_3 = "ResourceHandlerReader.3";
	public static final String EntityTreeStorageBase_0 = "EntityTreeStorageBase.0";
	public static final String ResourceHandlerReader_2 = "ResourceHandlerReader.2";
	public static final String ResourceTemplatesDispatcher_1 = "ResourceTemplatesDispatcher.1";
	public static final String LogonRealm_0 = "LogonRealm.0";
	public static final String Requests_0 = "Requests.0";
	public static final String ResourceHandlerReader_1 = "ResourceHandlerReader.1";
	public static final String ResourceTemplatesDispatcher_0 = "ResourceTemplatesDispatcher.0";
	public static final String ResourceHandlerReader_0 = "ResourceHandlerReader.0";
	public static final String JDBCClientsProvider_0 = "JDBCClientsProvider.0";
	public static final String JSONToMap_0 = "JSONToMap.0";
	public static final String JSONDispatcher_1 = "JSONDispatcher.1";
	public static final String ModuleScopes_1 = "ModuleScopes.1";
	public static final String JSONDispatcher_0 = "JSONDispatcher.0";
	public static final String ModuleScopes_0 = "ModuleScopes.0";

	/**
	 * Creates a lazy construction message
	 * @param messageId the message key
	 * @return the message
	 */
	public static TranslatableMessage from(String messageId) {
		// Passes an empty argument array, so no placeholders get values.
		return from(messageId, new Object[0]);
	}
	
	/**
	 * Creates a lazy construction message
	 * @param messageId the message key
	 * @param arguments the lazy arguments
	 * @return the message
	 */
	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(ResourceTemplateMessages.class, messageId, "", arguments);
	}
	
	private static final String BUNDLE_NAME = "oracle.dbtools.rt.ResourceTemplateMessages"; //$NON-NLS-1$

	/**
	 * Created during class initialization; if the bundle can't be found, ResourceBundle.getBundle
	 * throws MissingResourceException and the class fails to initialize.
	 */
	private static final ResourceTemplateMessages INSTANCE = new ResourceTemplateMessages();
	private final ResourceBundle m_bundle;

	private ResourceTemplateMessages() {
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ResourceTemplateMessages.class.getClassLoader());
	}

	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// For a key Foo.0 with no entry this returns !Foo.0!, which keeps the missing key
			// visible in the output.
			return '!' + key + '!';
		}
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}
	
	public static String get(String key) {
		return getString(key);
	}

	protected String formatImpl(String key, Object... arguments) {
		try {
			// Arguments fill MessageFormat placeholders by index, so a pattern "{0} items" with
			// argument 3 yields "3 items". Only a missing key is caught; a malformed pattern still
			// throws IllegalArgumentException.
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public final Integer getIntegerImpl(String key) {
		String s = getStringImpl(key);
		// A single-letter value is returned as its character code, so A gives 65. Any other value
		// is parsed as a decimal number, and a non-numeric value, including the !key! text for a
		// missing key, throws NumberFormatException.
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new Integer(s.charAt(0));
		else
			return Integer.valueOf(s);
	}
	
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	public static ResourceBundle getBundle(Locale locale) {
		// Loads the bundle again on each call instead of using the cached default-locale bundle; a
		// null locale means the default locale.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null? Locale.getDefault() : locale, ResourceTemplateMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
