/*
 * Entity tag exposed as a character sequence with a value and a weak or strong strength, assembled
 * by an Appendable builder whose append overloads return the builder for chaining.
 */
package oracle.dbtools.plugin.api.servlet;

public abstract interface EntityTag extends CharSequence {
	public abstract String value();

	public abstract Strength strength();

	public static enum Strength {
		WEAK, STRONG;
	}

	public static abstract interface Builder extends Appendable {
		public abstract Builder strength(Strength strength);

		public abstract Builder append(char c);

		public abstract Builder append(CharSequence csq, int start, int end);

		public abstract Builder append(CharSequence csq);

		public abstract Builder digest(boolean digest);

		public abstract EntityTag build();
	}
}
