package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An unchecked exception signalling a condition the caller cannot recover from, typically wrapping
 * a checked exception.
 */
public class UnrecoverableException extends TranslatableExceptionBase {

	protected UnrecoverableException(final Translatable message) {
		super(message);
	}

	protected UnrecoverableException(final Translatable message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Wraps a throwable; an {@link UnrecoverableException} is returned as it is.
	 */
	public static UnrecoverableException unrecoverable(final Throwable cause) {
		// Not wrapped again, so repeated calls do not nest causes.
		if (cause instanceof UnrecoverableException) {
			return (UnrecoverableException) cause;
		}
		// A translatable cause keeps its message. Any other cause renders as its toString, and a
		// null cause as "null".
		final Translatable message = cause instanceof TranslatableException
				? ((TranslatableException) cause).getTranslatableMessage()
				: Translatables.notTranslatable(String.valueOf(cause));
		return new UnrecoverableException(message, cause);
	}

	public static UnrecoverableException unrecoverable(final Translatable message) {
		return new UnrecoverableException(message);
	}

	private static final long serialVersionUID = 2410187370815446301L;
}
