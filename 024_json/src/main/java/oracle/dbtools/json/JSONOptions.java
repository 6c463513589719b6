package oracle.dbtools.json;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;

/**
 * An immutable set of configuration options for JSON support.
 * <p>
 * Defaults are:
 * <ul>
 * <li>{@code json-nulls} - {@link NullValues#EXCLUDE}</li>
 * </ul>
 */
public class JSONOptions
{
    /**
     * The only constructor is private, so every instance comes from configure(). NullValues.value
     * never returns null, so nullHandling always holds EXCLUDE or INCLUDE.
     */
    private JSONOptions(final NullValues nullHandling)
    {
        this.nullHandling = nullHandling;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final JSONOptions other = (JSONOptions) obj;
        // Enum constants are singletons, so identity comparison is enough.
        if (nullHandling != other.nullHandling)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // With a single field the result is 31 + nullHandling.hashCode(), which is consistent with
        // equals().
        result = prime * result + (nullHandling == null ? 0 : nullHandling.hashCode());
        return result;
    }

    public boolean includeNulls()
    {
        // Since nullHandling is never null, exactly one of includeNulls() and excludeNulls() is
        // true.
        return NullValues.INCLUDE == nullHandling;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("JSONOptions [nullHandling=");
        builder.append(nullHandling);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Exclude any properties from objects where the value is {@code null}.
     *
     * @return if {@code null} values should be excluded
     */
    boolean excludeNulls()
    {
        return NullValues.EXCLUDE == nullHandling;
    }

    /**
     * Parse configuration information into a new {@link JSONOptions} instance.
     *
     * @param parameters configuration parameters
     *
     * @return the immutable configuration settings for JSON support
     */
    public static JSONOptions configure(final Map<? extends CharSequence, ? extends CharSequence> parameters)
    {
        // A missing "json-nulls" key yields null, which NullValues.value maps to EXCLUDE.
        final CharSequence value = parameters.get("json-nulls");
        final NullValues nullHandling = NullValues.value(value);
        return new JSONOptions(nullHandling);
    }

    /**
     * Default JSON handling options.
     */
    public static final JSONOptions DEFAULT_JSON_OPTIONS = JSONOptions.configure(
                                                               Collections.<String, String> emptyMap());

    /**
     * Override exclude {@code null} behaviour.
     */
    public static final JSONOptions EMIT_NULLS = JSONOptions
            .configure(Immutables.maps().builder().add("json-nulls", "include").build());

    enum NullValues
    {
        EXCLUDE, INCLUDE;

        /**
         * Maps configuration text to a constant. Null text gives EXCLUDE.
         */
        static NullValues value(final CharSequence text)
        {
            NullValues handling = EXCLUDE;
            if (null != text)
            {
                // Matching ignores case, so "include" and "Include" both give INCLUDE. Any other
                // text, such as "yes", makes valueOf throw IllegalArgumentException rather than
                // fall back to the default.
                handling = NullValues.valueOf(text
                        .toString().toUpperCase(Locale.ROOT));
            }
            return handling;
        }
    }

    private final NullValues nullHandling;
}
