package oracle.dbtools.common.functions;

/**
 * A value that is always present and valid.
 *
 * @param <T> The value type of the wrapped object.
 */
public class Valid<T> implements HasValidity<T> {
    private final T instance;

    /**
     * The instance may be null; validity still reports VALID.
     */
    private Valid(final T i) {
        instance = i;
    }

    @Override
    public Throwable error() {
        // Always null, so errorAs() returns null here for any type.
        return null;
    }

    @Override
    public T get() throws Exception {
        return instance;
    }

    @Override
    public Validity validity() {
        return Validity.VALID;
    }

    @Override
    public String toString() {
        return "Valid [instance=" + instance + "]";
    }

    /* helpers */

    /**
     * @param instance The wrapped instance.
     * @param <T>      The value type.
     * @return An always valid wrapper of the instance.
     */
    public static <T> Valid<T> valid(final T instance) {
        return new Valid<T>(instance);
    }
}
