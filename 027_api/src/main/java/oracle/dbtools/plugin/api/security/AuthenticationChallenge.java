/*
 * Represents an authentication challenge as a translatable scheme with named translatable
 * parameters; modify returns a builder for a changed copy.
 */
package oracle.dbtools.plugin.api.security;

import java.util.Map;

import oracle.dbtools.plugin.api.i18n.Translatable;

public abstract interface AuthenticationChallenge extends Translatable {
	public abstract Map<String, Translatable> parameters();

	public abstract String scheme();

	public abstract Builder modify();

	/**
	 * Each setter returns the builder so calls chain; build produces the new challenge.
	 */
	public static abstract interface Builder {
		public abstract AuthenticationChallenge build();

		public abstract Builder error(CharSequence errorCode, Translatable description);

		public abstract Builder parameter(CharSequence name, CharSequence value);

		public abstract Builder parameter(CharSequence name, Translatable value);

		public abstract Builder realm(CharSequence realm);
	}
}
