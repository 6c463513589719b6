/*
 * Parses and formats a header value made of semicolon separated parameters. parse cuts the text at
 * semicolons that are outside quoted strings (split) and then sorts each trimmed piece into one of
 * three kinds: a bare token; a plain pair, whose value QuotedStringValue unquotes; or an extended
 * pair, decoded by extendedValue. The Builder gathers HeaderParameter objects in order, and build
 * freezes a copy of them. toString joins the parameters with "; ", and each parameter writes
 * itself: extended values are percent-encoded as UTF-8, and plain values go out bare when they are
 * tokens and quoted otherwise. Names keep their case; contains ignores case but asMap does not.
 */
package oracle.dbtools.common.headers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A header value made of {@code ;} separated parameters, such as
 * {@code attachment; filename*=UTF-8''na%C3%AFve.txt}: a parameter is a bare token, a
 * {@code name=value} pair (the value a token or quoted string), or an extended
 * {@code name*=charset'language'value} pair (RFC 8187) able to carry any characters.
 */
public final class HttpHeaderValue {

    /**
     * parse picks EXTENDED when the name ends in an asterisk, NO_VALUE when the piece has no
     * equals sign, and PLAIN otherwise; toString uses the type to choose the output form.
     */
    public enum ParameterType {
        /** A bare token, such as {@code attachment}. */
        NO_VALUE,
        /** {@code name=value}. */
        PLAIN,
        /** {@code name*=UTF-8''percent-encoded-value}. */
        EXTENDED
    }

    /**
     * One parameter of the value.
     */
    public static final class HeaderParameter {

        /**
         * value is null only for NO_VALUE. A parsed "a=" gives PLAIN with an empty value, which
         * toString writes back as a="".
         */
        HeaderParameter(final ParameterType type, final String name, final String value) {
            this.type = type;
            this.name = name;
            this.value = value;
        }

        public String name() {
            return name;
        }

        public ParameterType type() {
            return type;
        }

        /**
         * @return the decoded value; null for a bare token
         */
        public String value() {
            return value;
        }

        @Override
        public String toString() {
            // For EXTENDED, name filename and value naïve.txt give
            // filename*=UTF-8''na%C3%AFve.txt. The charset is always written as UTF-8, whatever
            // charset the value was parsed from.
            switch (type) {
            case NO_VALUE:
                return name;
            case EXTENDED:
                return name + "*=UTF-8''" + percentEncode(value);
            default:
                // A value such as a b contains a space, so it is not a token and is written as
                // a="a b"; abc stays bare.
                return name + '=' + (isToken(value) ? value : QuotedStringValue.encode(value));
            }
        }

        private final String name;
        private final ParameterType type;
        private final String value;
    }

    /**
     * Parameters are kept in the order they are added, and duplicate names are kept too; build
     * copies them, so one builder can go on to build more values.
     */
    public static final class Builder {

        private Builder() {
        }

        public Builder add(final HeaderParameter parameter) {
            parameters.add(parameter);
            return this;
        }

        public HttpHeaderValue build() {
            return new HttpHeaderValue(parameters);
        }

        public Builder extendedParameter(final CharSequence name, final CharSequence value) {
            return add(new HeaderParameter(ParameterType.EXTENDED, name.toString(), value.toString()));
        }

        public Builder noValueParameter(final CharSequence name) {
            return add(new HeaderParameter(ParameterType.NO_VALUE, name.toString(), null));
        }

        public Builder parameter(final CharSequence name, final CharSequence value) {
            return add(new HeaderParameter(ParameterType.PLAIN, name.toString(), value.toString()));
        }

        private final List<HeaderParameter> parameters = new ArrayList<>();
    }

    /**
     * The list is copied before it is wrapped, so parameters added to the builder later do not
     * show up in a value already built.
     */
    private HttpHeaderValue(final List<HeaderParameter> parameters) {
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Parse the text of a header value; {@code ;} inside quoted strings does not separate.
     */
    public static HttpHeaderValue parse(final CharSequence text) {
        final Builder builder = builder();
        for (final String part : split(text.toString())) {
            // Trimming lets "a ; b" parse the same as "a;b". Empty pieces, such as those from
            // "a;;b" or a trailing semicolon, are then skipped.
            final String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            // The split is at the first equals sign, so x=a=b gives the name x and the value a=b.
            final int eq = item.indexOf('=');
            if (eq < 0) {
                builder.noValueParameter(item);
                continue;
            }
            String name = item.substring(0, eq).trim();
            final String value = item.substring(eq + 1).trim();
            // The asterisk is removed from the stored name, and any space before it is trimmed, so
            // "filename *" gives filename.
            if (name.endsWith("*")) {
                name = name.substring(0, name.length() - 1).trim();
                builder.add(new HeaderParameter(ParameterType.EXTENDED, name, extendedValue(value)));
            } else {
                // A value in double quotes is unquoted and its escapes removed; any other value is
                // kept as it is.
                builder.add(new HeaderParameter(ParameterType.PLAIN, name,
                        QuotedStringValue.decode(value).content().toString()));
            }
        }
        return builder.build();
    }

    /**
     * @return the values by parameter name (the last one where a name repeats); a bare token maps
     *         to an empty value
     */
    public Map<CharSequence, CharSequence> asMap() {
        // A LinkedHashMap keeps a name at the place it first appeared, even when a later parameter
        // with the same name replaces its value.
        final Map<CharSequence, CharSequence> map = new LinkedHashMap<>();
        for (final HeaderParameter parameter : parameters) {
            map.put(parameter.name(), parameter.value() == null ? "" : parameter.value());
        }
        return map;
    }

    /**
     * @return true when the value has a parameter of that type and name (ignoring case)
     */
    public boolean contains(final ParameterType type, final CharSequence name) {
        for (final HeaderParameter parameter : parameters) {
            if (parameter.type() == type && parameter.name().equalsIgnoreCase(name.toString())) {
                return true;
            }
        }
        return false;
    }

    public Iterable<HeaderParameter> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Because the separator is always "; ", parsing "a ;b=1" and printing it again gives "a;
        // b=1".
        final StringBuilder b = new StringBuilder();
        for (final HeaderParameter parameter : parameters) {
            if (b.length() > 0) {
                b.append("; ");
            }
            b.append(parameter);
        }
        return b.toString();
    }

    /**
     * Tracks whether the scan is inside double quotes, so that a semicolon in a quoted value does
     * not split it. Each piece keeps its quotes and backslashes for the later decoding.
     */
    private static List<String> split(final String text) {
        final List<String> parts = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // Inside quotes, a backslash and the character after it are copied together, so an
            // escaped quote does not end the quoted span. For example, a="x\";y"; b splits into
            // a="x\";y" and " b".
            if (quoted && c == '\\' && i + 1 < text.length()) {
                current.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last piece is always added, so empty text gives one empty piece, which parse skips.
        parts.add(current.toString());
        return parts;
    }

    /**
     * Decodes {@code charset'language'percent-encoded}.
     */
    private static String extendedValue(final String value) {
        // Two apostrophes are needed. With fewer, the value is read as a plain, possibly quoted,
        // value.
        final int first = value.indexOf('\'');
        final int second = first < 0 ? -1 : value.indexOf('\'', first + 1);
        if (second < 0) {
            return QuotedStringValue.decode(value).content().toString();
        }
        // An empty charset, as in ''abc, keeps UTF-8.
        Charset charset = StandardCharsets.UTF_8;
        try {
            if (first > 0) {
                // Charset.forName throws subclasses of IllegalArgumentException for an illegal or
                // unsupported name; both are caught below.
                charset = Charset.forName(value.substring(0, first));
            }
        } catch (final IllegalArgumentException e) {
            // an unknown charset is read as UTF-8
        }
        // The language tag between the two apostrophes is dropped.
        final String encoded = value.substring(second + 1);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length(); ++i) {
            final char c = encoded.charAt(i);
            // A percent sign turns into one byte only when two hex digits follow it, so %C3%AF
            // gives the bytes C3 and AF, which read as ï in UTF-8. A lone % or %G1 is copied as it
            // is.
            if (c == '%' && i + 2 < encoded.length() && Character.digit(encoded.charAt(i + 1), 16) >= 0
                    && Character.digit(encoded.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Any other character is written as a single byte, the low eight bits of its char
                // value.
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * Works on the UTF-8 bytes of the value: ASCII letters, digits and the attr-char punctuation
     * stay as they are, and every other byte becomes %XX with upper-case hex. For example, a space
     * becomes %20 and ï becomes %C3%AF.
     */
    private static String percentEncode(final String value) {
        final StringBuilder b = new StringBuilder();
        for (final byte octet : value.getBytes(StandardCharsets.UTF_8)) {
            final int c = octet & 0xff;
            if (c < 0x80 && (Character.isLetterOrDigit(c) || ATTR_CHARS.indexOf(c) >= 0)) {
                b.append((char) c);
            } else {
                b.append('%').append(String.format(Locale.ROOT, "%02X", c));
            }
        }
        return b.toString();
    }

    /**
     * The empty string is not a token, so an empty plain value is always quoted.
     */
    private static boolean isToken(final String value) {
        if (value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            // Spaces, control characters, DEL, non-ASCII characters and separators all rule out a
            // token, so text/plain is quoted because of its slash.
            if (c <= ' ' || c >= 0x7f || SEPARATORS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /** attr-char punctuation of RFC 8187. */
    private static final String ATTR_CHARS = "!#$&+-.^_`|~";
    /**
     * The characters that may not appear in a token; isToken checks against them.
     */
    private static final String SEPARATORS = "()<>@,;:\\\"/[]?={}";

    /**
     * This list cannot be changed and is in the order of parsing or adding; parameters() hands it
     * out directly.
     */
    private final List<HeaderParameter> parameters;
}
