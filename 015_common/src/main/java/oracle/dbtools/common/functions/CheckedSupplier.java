package oracle.dbtools.common.functions;

/**
 * A supplier that may throw a checked exception.
 * 
 */
@FunctionalInterface
public interface CheckedSupplier<T> {
	/**
	 * Unlike Supplier, implementations may throw any checked exception, so callers must handle
	 * Exception.
	 */
	public T get() throws Exception;
}
