package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Base class of unchecked exceptions carrying a {@link Translatable} message; the plain message is
 * the text for the default locale.
 */
public abstract class TranslatableExceptionBase extends RuntimeException implements TranslatableException {

	protected TranslatableExceptionBase(final Translatable message) {
		this(message, null);
	}

	protected TranslatableExceptionBase(final Translatable message, final Throwable cause) {
		// The plain message is rendered once, at construction, in the default locale of that
		// moment. A null message gives a null plain message.
		super(message == null ? null : message.toString(Locale.getDefault()), cause);
		this.message = message;
	}

	@Override
	public Translatable getTranslatableMessage() {
		return message;
	}

	private final Translatable message;

	private static final long serialVersionUID = -3390472327040129462L;
}
