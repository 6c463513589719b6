package oracle.dbtools.common.util;

/**
 * An iterable whose first and last elements can be had directly.
 */
public interface TailedIterable<T> extends Iterable<T> {

	T first();

	T last();
}
