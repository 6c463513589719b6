package oracle.dbtools.common.builder;

/**
 * A builder of instances of a type.
 */
public interface CanBuild<T> {

	/**
	 * Returns an instance made from what the builder holds when called.
	 */
	T build();
}
