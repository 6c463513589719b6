package oracle.dbtools.common.builder;

/**
 * The version of a builder's state: each modification gives the next version, so a builder can
 * tell whether its state changed since an instance was built.
 */
public final class Version {

	/**
	 * Only initial() and next() make versions, so numbers start at 0 and rise by one.
	 */
	private Version(final long number) {
		this.number = number;
	}

	/**
	 * The version of a state that has not been modified.
	 */
	public static Version initial() {
		return INITIAL;
	}

	/**
	 * Makes a new object each time, so versions must be compared with equals, never by identity.
	 */
	public Version next() {
		return new Version(number + 1);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Version && ((Version) obj).number == number;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(number);
	}

	@Override
	public String toString() {
		return Long.toString(number);
	}

	private static final Version INITIAL = new Version(0);

	private final long number;
}
