/*
 * Shared base for substitution variables: its constructor rejects unusable values before any
 * subclass stores them, and it keeps the name. It also provides quoting for subclasses and a
 * mapping from substitution types to the Java type used for their values.
 */
package oracle.dbtools.rest.script.model.substitution;

abstract public class SQLSubVariableImpl implements SQLSubVariable {

	private final String name;

	protected SQLSubVariableImpl(Builder builder) {
		if (!isValid(builder))
			throw new IllegalArgumentException();
		this.name = builder.getName();
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Passes only a non-null, non-blank value of at most 128 characters made solely of letters,
	 * digits, _, # or $, whose first character is a letter. For example, "emp_1" passes, "1emp"
	 * fails on the first character, and "a b" fails on the space. The name is not checked.
	 */
	private boolean isValid(Builder builder) {
		if (builder.getValue() == null)
			return false;

		else if (builder.getValue().trim().isEmpty() | (builder.getValue().length() > MAX_LENGTH))
			return false;
		else if (!hasValidCharacters(builder.getValue()))
			return false;
		else if (!hasValidFirstCharacter(builder.getValue().substring(0,1)))
			return false;
		else
			return true;
	}

	private boolean hasValidFirstCharacter(String firstChar) {
		return firstChar.matches(VALID_FIRST_CHARACTERS_REGEX);
	}

	private boolean hasValidCharacters(String value) {
		return value.matches(VALID_CHARACTERS_REGEX);
	}

	/**
	 * Identifier and Password values are strings; any other type, including null, is returned as
	 * given.
	 */
	public static Class<?> subTypetoJavaType(final Class<?> type) {
		if (type == null)
			return type;
		else if (type == Identifier.class || type == Password.class)
			return String.class;
		else
			return type;
	}

	/**
	 * The length check keeps a lone quote character from counting as already quoted, so "\""
	 * becomes three quote characters.
	 */
	protected String quote(String value) {
		// if already quoted ignore
		if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
			return value;
		} else {
			return "\"" + value + "\"";
		}
	}

	private final static int MAX_LENGTH = 128;

	private final String VALID_CHARACTERS_REGEX = "[a-zA-Z0-9_#$]+";

	private final String VALID_FIRST_CHARACTERS_REGEX = "[a-zA-Z]";



}
