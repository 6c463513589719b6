package oracle.dbtools.common.util;

/**
 * Signals an operation a type does not support.
 */
public final class Unsupported {

	private Unsupported() {
	}

	/**
	 * Always throws; it can stand as a statement in a method body.
	 */
	public static void unsupported() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
