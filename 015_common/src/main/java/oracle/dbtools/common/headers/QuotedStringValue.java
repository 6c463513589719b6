package oracle.dbtools.common.headers;

/**
 * An HTTP {@code quoted-string} (RFC 7230): text in double quotes, in which a backslash makes the
 * next character literal.
 */
public final class QuotedStringValue {

    private QuotedStringValue(final CharSequence content) {
        this.content = content;
    }

    /**
     * Decode the text: a quoted string gives the text between the quotes with its escapes
     * removed; other text is taken as it is.
     */
    public static QuotedStringValue decode(final CharSequence text) {
        final int length = text.length();
        // Text shorter than two characters, or not both starting and ending with a quote, is
        // returned unchanged.
        if (length < 2 || text.charAt(0) != '"' || text.charAt(length - 1) != '"') {
            return new QuotedStringValue(text);
        }
        final StringBuilder content = new StringBuilder(length);
        for (int i = 1; i < length - 1; ++i) {
            char c = text.charAt(i);
            // A backslash just before the closing quote is kept as a literal character.
            if (c == '\\' && i + 1 < length - 1) {
                c = text.charAt(++i);
            }
            content.append(c);
        }
        return new QuotedStringValue(content);
    }

    /**
     * The text as a quoted string.
     */
    public static String encode(final CharSequence content) {
        // Only quote and backslash are escaped; for example, a"b becomes "a\"b".
        final StringBuilder b = new StringBuilder(content.length() + 2).append('"');
        for (int i = 0; i < content.length(); ++i) {
            final char c = content.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    /**
     * @return the text the quoted string holds
     */
    public CharSequence content() {
        return content;
    }

    @Override
    public String toString() {
        // Always quoted, even when the content is a token.
        return encode(content);
    }

    private final CharSequence content;
}
