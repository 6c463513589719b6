/*
 * Represents a substitution variable for a password. After the base checks pass, the value is
 * wrapped in double quotes but its case is kept, and the stored quoted form is what getValue()
 * returns.
 */
package oracle.dbtools.rest.script.model.substitution;

public class Password extends SQLSubVariableImpl {

	private final String value;

	public Password(Builder builder) {
		super(builder);
		if (!isValid(builder))
			throw new IllegalArgumentException();
		this.value = quote(builder.getValue());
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
		// Drops the first and last characters to undo the quotes. Base validation rules out quote
		// characters, so quote() always added exactly one quote at each end, and "Secret1" comes
		// back as Secret1.
		return new Builder().name(getName()).value(value.substring(1, value.length() - 1));
	}

	public static class Builder implements SQLSubVariable.Builder {
		private String value;
		private String name;

		@Override
		public Password build() {
			return new Password(this);
		}

		@Override
		public Builder name(final String name) {
			this.name = name;
			return this;
		}

		@Override
		public Builder value(final String values) {
			this.value = values;
			return this;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}

	}

}
