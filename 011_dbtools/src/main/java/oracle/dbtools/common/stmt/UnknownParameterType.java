package oracle.dbtools.common.stmt;

/** Signals that a parameter implicitly declared by a CharSequence's bind should not be cast to any physical type.  Never instantiate this class. */
public final class UnknownParameterType {
	/**
	 * Private so it cannot be instantiated. Only the class object is used, as a type marker.
	 */
	private UnknownParameterType() {};
}
