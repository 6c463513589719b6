package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A translatable rendered as HTML: the translated text, escaped, between fixed markup before and
 * after it.
 */
public final class HTMLTranslatable implements Translatable {

	private HTMLTranslatable(final String prefix, final Translatable text, final String suffix) {
		this.prefix = prefix;
		this.text = text;
		this.suffix = suffix;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Collects the parts; it can be used again, each {@link #build()} takes the current parts.
	 */
	public static final class Builder {
		private Builder() {
		}

		public Builder prefix(final String prefix) {
			this.prefix = prefix;
			return this;
		}

		public Builder text(final Translatable text) {
			this.text = text;
			return this;
		}

		public Builder suffix(final String suffix) {
			this.suffix = suffix;
			return this;
		}

		public HTMLTranslatable build() {
			return new HTMLTranslatable(prefix, text, suffix);
		}

		/**
		 * Unset parts default to empty and add nothing. A part explicitly set to null prints as
		 * "null".
		 */
		private String prefix = "";
		private Translatable text;
		private String suffix = "";
	}

	@Override
	public String toString(final Iterable<Locale> locales) {
		// Only the translated text is escaped; prefix and suffix are inserted as given markup.
		// With no text, the result is just prefix plus suffix.
		final String translated = text == null ? "" : Text.escapeHtml(text.toString(locales));
		return prefix + translated + suffix;
	}

	@Override
	public String toString() {
		return toString(java.util.Arrays.asList(Locale.getDefault()));
	}

	private final String prefix;
	private final Translatable text;
	private final String suffix;
}
