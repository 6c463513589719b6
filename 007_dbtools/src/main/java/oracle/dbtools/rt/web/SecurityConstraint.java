package oracle.dbtools.rt.web;

/**
 * This enumeration represents the various types of security constraint which can be placed on a
 * resource.
 */
public enum SecurityConstraint
{
	NONE("none"), SECURE("secure"), AUTHENTICATED("authenticated"), SECURE_AND_AUTHENTICATED("secure-and-authenticated");

	private final String name;

	@Override
	public String toString()
	{
		return name;
	}

	private SecurityConstraint(String name)
	{
		this.name = name;
	}

	/**
	 * Translate a String to a SecurityConstraint. The name we seek is the textual value of the
	 * constraint, for example <i>secure-and-authenticated</i>. If no match found then
	 * {@link #SECURE} is returned.
	 * 
	 * We also accept <i>YES</i> and <i>NO</i> values.
	 * 
	 * @param text to translate
	 * @return the matched enum
	 */
	public static final SecurityConstraint fromString(String text)
	{
		// Null or unrecognised text falls back to SECURE rather than NONE.
		SecurityConstraint value = SECURE;
		if (text != null) {
			// "YES" ignores case but "NO" must be exact upper case; "no" falls through to the name
			// loop and ends up SECURE.
			if ("YES".equalsIgnoreCase(text)) {
				value = SECURE;
			}
			else if ("NO".equals(text)) {
				value = NONE;
			}
			else {
				// Names match case-sensitively against the textual form, such as
				// "secure-and-authenticated", not the enum constant name.
				for (SecurityConstraint constraint : SecurityConstraint.values())
					if (text.equals(constraint.toString())) {
						value = constraint;
					}
			}
		}

		return value;
	}

}
