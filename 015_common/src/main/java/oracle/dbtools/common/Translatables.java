package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Factory methods for {@link Translatable} instances.
 */
public final class Translatables {

	private Translatables() {
	}

	/**
	 * Text that reads the same in every locale.
	 */
	public static Translatable notTranslatable(final String text) {
		// Both renderings give the same text, including null.
		return new Translatable() {
			@Override
			public String toString(final Iterable<Locale> l) {
				return text;
			}

			@Override
			public String toString() {
				return text;
			}
		};
	}

	/**
	 * The message a {@link TranslatableText} annotation names.
	 */
	public static Translatable valueOf(final TranslatableText text) {
		// There is no default text, so a key found in no bundle renders as its id.
		return new TranslatableMessage(text.type(), text.id(), null, (Object[]) text.arguments());
	}
}
