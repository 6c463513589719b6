package oracle.dbtools.common.functions;

/**
 * A function that may throw a checked exception.
 */
@FunctionalInterface
public interface CheckedFunction<T, R> {

	/**
	 * Any exception may escape, so callers must catch or rethrow it.
	 */
	R apply(T t) throws Exception;
}
