/*
 * Represents a substitution variable whose value is used as an identifier. The value is checked by
 * the base constructor, then upper-cased and wrapped in double quotes for getValue(), while the
 * original text is kept so that modify() can rebuild from it.
 */
package oracle.dbtools.rest.script.model.substitution;

public class Identifier extends SQLSubVariableImpl {

	private final String value;
	private final String rawValue;

	public Identifier(Builder builder) {
		super(builder);
		if (!isValid(builder))
			throw new IllegalArgumentException();

		// For example, "scott" becomes "\"SCOTT\"". Base validation admits only letters, digits,
		// _, # and $, so the value never arrives quoted and quote() always adds the quotes.
		this.value = quote(builder.getValue().toUpperCase());
		this.rawValue = builder.getValue();
	}

	private boolean isValid(Builder builder) {
		return true;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public Builder modify() {
		// Uses rawValue rather than value, so the upper-casing and quoting are applied once again
		// instead of being stacked.
		return new Builder().name(this.getName()).value(this.rawValue);
	}

	public static class Builder implements SQLSubVariable.Builder {
		private String value;
		private String name;

		@Override
		public Identifier build() {

			return new Identifier(this);
		}

		@Override
		public Builder name(final String name) {
			this.name = name;
			return this;
		}

		@Override
		public Builder value(final String value) {
			this.value = value;
			return this;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return this.value;
		}

	}

}
