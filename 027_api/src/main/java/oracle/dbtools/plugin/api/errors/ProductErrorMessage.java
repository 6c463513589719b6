package oracle.dbtools.plugin.api.errors;

import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A product error: its identifier, and what happened, why and what can be done about it.
 */
public interface ProductErrorMessage {

	/**
	 * Identifies a product error by a prefix and a number, shown as <code>PREFIX-NNNNN</code>.
	 */
	final class Identifier {
		private Identifier(String prefix, int code) {
			this.prefix = prefix;
			this.code = code;
		}

		/**
		 * Neither part is checked; a null prefix is allowed by equals and hashCode.
		 */
		public static Identifier of(String prefix, int code) {
			return new Identifier(prefix, code);
		}

		/**
		 * Makes the error message this identifier identifies.
		 */
		public ProductErrorMessage errorMessage(Translatable message, Translatable cause, Translatable action) {
			// Inside the anonymous class below, this would be that message, so the identifier is
			// captured here.
			final Identifier id = this;
			// The three texts are returned as given, null included.
			return new ProductErrorMessage() {
				@Override
				public Translatable action() {
					return action;
				}

				@Override
				public Translatable cause() {
					return cause;
				}

				@Override
				public Identifier id() {
					return id;
				}

				@Override
				public Translatable message() {
					return message;
				}
			};
		}

		@Override
		public boolean equals(Object obj) {
			// Both the prefix and the code must match; the same code under another prefix is a
			// different error.
			return obj instanceof Identifier && code == ((Identifier) obj).code
					&& Objects.equals(prefix, ((Identifier) obj).prefix);
		}

		@Override
		public int hashCode() {
			// Hashes the same two parts equals compares.
			return Objects.hash(prefix, code);
		}

		@Override
		public String toString() {
			// The code is printed as is, with no padding.
			return prefix + "-" + code;
		}

		private final String prefix;
		private final int code;
	}

	/** What can be done about the error. */
	Translatable action();

	/** Why the error happened. */
	Translatable cause();

	Identifier id();

	/** What happened. */
	Translatable message();
}
