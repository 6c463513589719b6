package oracle.dbtools.common.util;

/**
 * Transforms a value of one type to a value of another.
 */
@FunctionalInterface
public interface Transform<F, T> {

	T apply(F from);
}
