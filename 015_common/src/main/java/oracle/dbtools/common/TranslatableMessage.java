package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message identified by a key in the resource bundle named after a messages class. The text is
 * resolved, and its arguments formatted, only when it is rendered for a list of locales.
 */
public class TranslatableMessage implements Translatable {

	/**
	 * A message that is not looked up in any bundle: the text is used as is.
	 */
	public TranslatableMessage(final String text) {
		this(null, null, text);
	}

	public TranslatableMessage(final Class<?> type, final String id, final String defaultText,
			final Object... arguments) {
		this.type = type;
		this.id = id;
		this.defaultText = defaultText;
		// Null arguments become an empty array, so rendering can always read its length.
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	/**
	 * Renders a translatable for the given locales, {@code null} gives {@code null}.
	 */
	public static String toString(final Translatable text, final Iterable<Locale> locales) {
		return text == null ? null : text.toString(locales);
	}

	/**
	 * The same message with these arguments.
	 */
	public TranslatableMessage using(final Object... arguments) {
		return new TranslatableMessage(type, id, defaultText, arguments);
	}

	public Class<?> type() {
		return type;
	}

	public String id() {
		return id;
	}

	public Object[] arguments() {
		// A copy, so changing the returned array does not change the message.
		return arguments.clone();
	}


	@Override
	public String toString() {
		return toString(Arrays.asList(Locale.getDefault()));
	}

	@Override
	public String toString(final Iterable<Locale> locales) {
		// Search order: each preferred locale in turn, then the root bundle, then the default
		// text, then the id, then "".
		String pattern = null;
		if (type != null && id != null) {
			final Iterable<Locale> preferred = locales == null ? Arrays.asList(Locale.getDefault()) : locales;
			for (final Locale locale : preferred) {
				pattern = lookup(locale);
				if (pattern != null) {
					break;
				}
			}
			if (pattern == null) {
				pattern = lookup(Locale.ROOT);
			}
		}
		if (pattern == null) {
			pattern = defaultText == null || defaultText.isEmpty() ? (id == null ? "" : id) : defaultText;
		}
		// Plain text without arguments is returned raw. Bundle text always goes through
		// MessageFormat, so quotes in it must be doubled.
		if (arguments.length == 0 && type == null) {
			return pattern;
		}
		final Object[] args = new Object[arguments.length];
		for (int i = 0; i < args.length; ++i) {
			final Object arg = arguments[i];
			// Translatable arguments are rendered for the same locales as the message.
			args[i] = arg instanceof Translatable ? ((Translatable) arg).toString(locales) : arg;
		}
		try {
			return new MessageFormat(pattern).format(args);
		} catch (final IllegalArgumentException e) {
			return pattern;
		}
	}

	private String lookup(final Locale locale) {
		try {
			// The no-fallback control looks at the exact locale only, so the fallback order comes
			// from the list, not from the default locale.
			final ResourceBundle bundle = ResourceBundle.getBundle(type.getName(), locale, type.getClassLoader(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
			return bundle.containsKey(id) ? bundle.getString(id) : null;
		} catch (final MissingResourceException e) {
			return null;
		}
	}

	private final Class<?> type;
	private final String id;
	private final String defaultText;
	private final Object[] arguments;
}
