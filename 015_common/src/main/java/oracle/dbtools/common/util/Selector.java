package oracle.dbtools.common.util;

/**
 * A {@link Transform} that decides whether a value is selected.
 */
@FunctionalInterface
public interface Selector<T> extends Transform<T, Boolean> {
}
