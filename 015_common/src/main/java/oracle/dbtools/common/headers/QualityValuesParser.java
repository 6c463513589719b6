package oracle.dbtools.common.headers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses header values made of comma separated elements with optional {@code q} parameters, such
 * as {@code Accept-Language: da, en-gb;q=0.8, en;q=0.7}.
 */
public class QualityValuesParser<T> {

    public QualityValuesParser(final QualityValue.Factory<T> factory) {
        this.factory = factory;
    }

    /**
     * The values of all the given header values, most preferred first. Elements of quality 0 (not
     * acceptable) and elements the factory rejects are left out.
     */
    public Iterable<T> ordered(final Iterable<String> headerValues) {
        // An element such as en-gb;q=0.8 reaches the factory as en-gb.
        final List<QualityValue<T>> values = new ArrayList<>();
        if (headerValues != null) {
            for (final String headerValue : headerValues) {
                if (headerValue != null) {
                    // Several header values are treated as one list, as if joined by commas.
                    for (final String element : headerValue.split(",")) {
                        parse(element, values);
                    }
                }
            }
        }
        Collections.sort(values);
        final List<T> ordered = new ArrayList<>(values.size());
        for (final QualityValue<T> value : values) {
            ordered.add(value.value());
        }
        return ordered;
    }

    private void parse(final String element, final List<QualityValue<T>> values) {
        final StringBuilder text = new StringBuilder();
        double quality = 1;
        final String[] parts = element.split(";");
        for (int i = 0; i < parts.length; ++i) {
            final String part = parts[i].trim();
            // Only a part after the first can be the quality; spacing such as q = 0.5 is accepted.
            if (i > 0 && part.length() > 1 && Character.toLowerCase(part.charAt(0)) == 'q'
                    && part.substring(1).trim().startsWith("=")) {
                try {
                    quality = Double.parseDouble(part.substring(part.indexOf('=') + 1).trim());
                } catch (final NumberFormatException e) {
                    // An unreadable quality counts as 0, so the element is dropped.
                    quality = 0;
                }
            } else if (!part.isEmpty()) {
                // Other parameters stay in the text passed to the factory, for example
                // text/html;level=1.
                if (text.length() > 0) {
                    text.append(';');
                }
                text.append(part);
            }
        }
        // Negative qualities are dropped too; a quality above 1 is kept as it is.
        if (text.length() == 0 || quality <= 0) {
            return;
        }
        try {
            final T value = factory.apply(text.toString());
            if (value != null) {
                // values.size() is the position among the elements kept so far, which keeps ties
                // in header order.
                values.add(new QualityValue<>(value, quality, values.size()));
            }
        } catch (final IllegalArgumentException e) {
            // a malformed element is skipped
        }
    }

    private final QualityValue.Factory<T> factory;
}
