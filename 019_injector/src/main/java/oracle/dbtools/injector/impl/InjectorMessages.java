/*
 * Looks up localized injector message texts in a resource bundle loaded once, for the default
 * locale, through this class's class loader. Static methods forward to one shared instance. A
 * missing key yields the key wrapped in exclamation marks instead of an exception, and format
 * fills MessageFormat placeholders. The string constants are the keys callers pass in.
 */
package oracle.dbtools.injector.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class InjectorMessages {
    public static final String ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT";
    public static final String NO_PROVIDERS_FOUND = "NO_PROVIDERS_FOUND";
    public static final String CANNOT_CREATE_DEPENDENCY = "CANNOT_CREATE_DEPENDENCY";
    public static final String INSTANTIATION_ERROR = "INSTANTIATION_ERROR";
    public static final String PROVIDER_GENERIC_TYPE_PARAMETER = "PROVIDER_GENERIC_TYPE_PARAMETER";
    public static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";
    public static final String INVOCATION_ERROR = "INVOCATION_ERROR";
    public static final String ILLEGAL_ACCESS = "ILLEGAL_ACCESS";
    public static final String TOO_MANY_ANNOTATED_CONSTRUCTORS = "TOO_MANY_ANNOTATED_CONSTRUCTORS";
    public static final String CYCLIC_DEPENDENCY = "CYCLIC_DEPENDENCY";
    public static final String NO_PROVIDER_FOUND_UNRESOLVED_CHILD_DEPENDENCIES = "NO_PROVIDER_FOUND_UNRESOLVED_CHILD_DEPENDENCIES";
    public static final String ITERABLE_WITH_GENERIC_TYPE_PARAMETER = "ITERABLE_WITH_GENERIC_TYPE_PARAMETER";
    public static final String IO_ERROR = "IO_ERROR";
    public static final String NOT_AN_INSTANCE_OF_TYPE = "NOT_AN_INSTANCE_OF_TYPE";
    public static final String PROVIDER_WITH_GENERIC_TYPE_PARAMETER = "PROVIDER_WITH_GENERIC_TYPE_PARAMETER";
    public static final String NO_PROVIDER_FOUND = "NO_PROVIDER_FOUND";
    public static final String DEPENDENCY_NOT_AVAILABLE = "DEPENDENCY_NOT_AVAILABLE";
    public static final String NO_PROVIDER_FOUND_FOR_SITE = "NO_PROVIDER_FOUND_FOR_SITE";

    private static final String BUNDLE_NAME = "oracle.dbtools.injector.impl.InjectorMessages";

    private static final InjectorMessages INSTANCE = new InjectorMessages();

    private final ResourceBundle m_bundle;

    private InjectorMessages() {
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), InjectorMessages.class.getClassLoader());
    }

    /**
     * For example, a missing key CYCLIC_DEPENDENCY comes back as !CYCLIC_DEPENDENCY!, so the gap
     * shows in the text instead of raising MissingResourceException.
     */
    protected String getStringImpl(final String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(final String key) {
        return getString(key);
    }

    /**
     * Only a missing key is caught; a malformed pattern from the bundle still throws
     * IllegalArgumentException from MessageFormat.
     */
    protected String formatImpl(final String key, final Object... arguments) {
        try {
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * A single-letter value becomes its character code, so a value of A gives 65. Anything else is
     * parsed as a decimal integer, so the !KEY! text of a missing key throws
     * NumberFormatException.
     */
    public final Integer getIntegerImpl(final String key) {
        String s = getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Looks up the bundle for the given locale through the same class loader, using the default
     * locale when null; getBundle() with no argument returns the shared default-locale bundle
     * instead.
     */
    public static ResourceBundle getBundle(final Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, InjectorMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
