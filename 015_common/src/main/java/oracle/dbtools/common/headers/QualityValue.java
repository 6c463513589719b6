package oracle.dbtools.common.headers;

/**
 * A value of a header such as {@code Accept} or {@code Accept-Language}, with its quality
 * ({@code q} parameter, 1 when absent).
 */
public final class QualityValue<T> implements Comparable<QualityValue<T>> {

    /**
     * Makes a value from its text (the header element without its {@code q} parameter).
     */
    @FunctionalInterface
    public interface Factory<T> {
        T apply(String text);
    }

    /**
     * The position is the order the element appeared in, and is used only to break ties.
     */
    QualityValue(final T value, final double quality, final int position) {
        this.value = value;
        this.quality = quality;
        this.position = position;
    }

    public T value() {
        return value;
    }

    public double quality() {
        return quality;
    }

    /**
     * Higher quality first; equal qualities keep the order they appeared in.
     */
    @Override
    public int compareTo(final QualityValue<T> o) {
        // The arguments are reversed so that higher quality sorts first: q=0.8 comes before q=0.7,
        // and two elements with q=1 keep their order.
        final int c = Double.compare(o.quality, quality);
        return c != 0 ? c : Integer.compare(position, o.position);
    }

    @Override
    public String toString() {
        return value + ";q=" + quality;
    }

    private final T value;
    private final double quality;
    private final int position;
}
