package oracle.dbtools.common.stmt;

import java.util.Arrays;

import oracle.dbtools.common.util.AbstractIterator;

/**
 * 
 * Splits SQL and PL/SQL text into tokens so that comments, string literals
 * and quoted identifiers, which may contain delimiters, can be told apart from
 * plain text.
 * <p>
 * The full list of tokens is given in TokenType.
 * 
 *
 */
public class LiteralTextFilter extends AbstractIterator<LiteralTextFilter.TextToken> {
    /**
     * Tokens are tried in declaration order, so TEXT, whose delimiter is null, never matches by
     * delimiter and is the fallback.
     */
    public enum TokenType {
        /**
         * The default token type.
         */
        TEXT(null, null),

        /**
         * The {@code BLOCK_COMMENT} token type for comments delimited by a
         * slash-star and a star-slash.
         */
        BLOCK_COMMENT("/*", "*/"),

        /**
         * The {@code LINE_COMMENT} token type for line oriented comments. Text
         * after these markers until an end of line is part of the comment.
         */
        LINE_COMMENT("--", "\n"),

        /**
         * A {@code STRING_LITERAL} token contains an arbitrary sequence of
         * characters within a paired set of single quotes.
         */
        STRING_LITERAL("'", "'"),

        /**
         * A {@code QUOTED_IDENTIFIER} token contains a sequence of characters
         * within a paired set of double quotes on a single line.
         */
        QUOTED_IDENTIFIER("\"", "\"");
                     
        /**
         * A null delimiter marks the TEXT type; matches() always returns false for it.
         */
        private TokenType(String startDelimiter, String endDelimiter) {
            this.startDelimiter = startDelimiter == null ? null : startDelimiter
                    .toCharArray();
            this.endDelimiter =
                    endDelimiter == null ? null : endDelimiter.toCharArray();
        }

        private final char[] startDelimiter;
        private final char[] endDelimiter;

    }

    /**
     * 
     * An immutable token holding its type and a copy of its text.
     */
    public static final class TextToken {

        private TextToken(TokenType type, char[] text, int start, int end) {
            this.type = type;
            // Holds a copy of the range start to end, so later changes to the source array do not
            // affect the token.
            char[] value = Arrays.copyOfRange(text, start, end);
            this.text = new String(value);
        }

        public TokenType type() {
            return type;
        }

        public CharSequence text() {
            return text;
        }

        private final TokenType type;
        private final CharSequence text;
    }

    /**
     * 
     * Tokenize the given CharSequence.
     * <p>
     * The content is copied, so later changes to {@code csq} are not
     * reflected.
     * 
     * @param csq
     *            content to be returned.
     */
    public LiteralTextFilter(CharSequence csq) {
        this(csq, false);
    }

    /**
     * Tokenize the given CharSequence.
     * 
     * @param text
     *            content to be returned.
     * @param includeQuotedIdentifier
     *            whether quoted identifiers are scanned as their own tokens.
     */
    public LiteralTextFilter(CharSequence text, boolean includeQuotedIdentifier) {
        // The text is copied into an array once; tokens are then taken as ranges of that copy.
        this.text = text.toString()
                .toCharArray();
        // When false, a double quote is still recognised as a start but is returned as TEXT by
        // token().
        this.filterQuotedLiterals = includeQuotedIdentifier;
    }

    @Override
    protected TextToken advance() {
        // A null result signals the end of the iteration, once pos reaches the end of the text.
        TextToken token = null;
        if (pos < text.length) {
            token = token(text, pos);
            // Advancing by the token length is correct only because each token covers a contiguous
            // range starting at pos.
            pos += token.text.length();
        }
        return token;
    }

    private TextToken token(char[] text, int start) {
        TokenType type = TokenType.TEXT;
        for (TokenType t : TokenType.values()) {
            if (matches(t.startDelimiter, text, start)) {
                type = t;
                break;
            }
        }

        int end = scan(type, text, start);
        // An unterminated construct is returned as TEXT starting after its opening delimiter, so
        // the opening delimiter is included and scanning stops at the next delimiter. For example,
        // "'abc" with no closing quote becomes one TEXT token.
        if (end == -1) {
            // For TEXT this never runs, since scanText never returns -1 except on an empty range
            // at the end, which advance() excludes.
            end = scanText(text, start + type.startDelimiter.length);
            type = TokenType.TEXT;
        }

        return new TextToken(type, text, start, end);
    }

    private int scan(TokenType type, char[] text, int start) {
        int end = -1;
        if (type == TokenType.TEXT) {
            end = scanText(text, start);
        } else if (filterQuotedLiterals && type == TokenType.QUOTED_IDENTIFIER) {
            end = scanQuotedIdentifier(text, start);
        } else if (type == TokenType.STRING_LITERAL) {
            end = scanStringLiteral(text, start);
        } else if (type == TokenType.LINE_COMMENT) {
            end = scanLineComment(text, start);
        } else if (type == TokenType.BLOCK_COMMENT) {
            end = scanBlockComment(text, start);
        }
        return end;
    }

    private int scanBlockComment(char[] text, int start) {
        int end = -1;
        // Returns the index just after the closing star-slash, or -1 if the comment never closes.
        for (end = start; end < text.length; end += 1) {
            if (matches(TokenType.BLOCK_COMMENT.endDelimiter, text, end)) {
                return end + TokenType.BLOCK_COMMENT.endDelimiter.length;
            }
        }
        return -1;
    }

    private int scanLineComment(char[] text, int start) {
        int end = -1;
        // A comment reaching the end of the text without a newline ends at text.length rather than
        // failing.
        for (end = start; end < text.length; end += 1) {
            if (matches(TokenType.LINE_COMMENT.endDelimiter, text, end)) {
                return end + TokenType.LINE_COMMENT.endDelimiter.length;
            }
        }
        return end;
    }

    private int scanQuotedIdentifier(char[] text, int start) {
        int end = -1;

        // Starts after the opening quote; a newline before the closing quote makes the identifier
        // invalid.
        for (end = start + 1; end < text.length; end += 1) {
            if (matches(TokenType.QUOTED_IDENTIFIER.endDelimiter, text, end)) {
                return end + TokenType.QUOTED_IDENTIFIER.endDelimiter.length;
            } else if (matches(EOL, text, end)) {
                return -1;
            }
        }
        return -1;
    }

    private int scanStringLiteral(char[] text, int start) {
        int end = -1;
        // Starts after the opening quote. A doubled quote is an escaped quote and is skipped as
        // one pair, for example 'it''s' ends after the last quote.
        for (end = start + 1; end < text.length; end += 1) {
            LiteralTextFilter.CharType type = charType(text, end);
            if (CharType.DELIMITER == type) {
                return end + TokenType.STRING_LITERAL.endDelimiter.length;
            } else if (CharType.ESCAPED == type) {
                end += TokenType.STRING_LITERAL.endDelimiter.length;
            }
        }
        // Reaching the end without a closing quote makes the literal unterminated.
        if (end >= text.length) {
            return -1;
        }
        return end;
    }

    private int scanText(char[] text, int start) {
        int end = -1;
        // Text runs up to the next character that begins any delimiter, or to the end of the text.
        for (end = start; end < text.length; end += 1) {
            for (TokenType type : TokenType.values()) {
                if (matches(type.startDelimiter, text, end)) {
                    return end;
                }
            }

        }
        return end;
    }

    private boolean matches(char[] delimiter, char[] text, int start) {
        // Compares the arrays by reference, so it is true only when both are the same array (or
        // both null) at position 0.
        if (delimiter == text && start == 0) {
            return true;
        }
        if (delimiter == null || text == null) {
            return false;
        }
        int len = delimiter.length;
        if (text.length < start + len) {
            return false;
        }
        for (int i = 0; i < len; i += 1) {
            if (delimiter[i] != text[start + i]) {
                return false;
            }
        }
        return true;
    }

    enum CharType {
        /** if start is a quote */
        DELIMITER,
        /** if start is a quote followed by another quote */
        ESCAPED,
        /** Does not start with one of above */
        OTHER
    }

    /**
     * Classify the character at {@code start}.
     * 
     * @param seq
     *            the characters being iterated.
     * @param start
     *            the location of the current read point.
     * @return DELIMITER for a single quote, ESCAPED for a quote repeated at the
     *         next position, OTHER otherwise.
     */
    private static final CharType charType(char[] seq, int start) {
        int i = start;
        CharType type = CharType.OTHER;
        char c1 = seq[i];
        if (c1 == DELIMITER) {
            type = CharType.DELIMITER;
            i += 1;
            if (i < seq.length && seq[i] == DELIMITER) {
                type = CharType.ESCAPED;
            }
        }
        return type;
    }

    private int pos = 0;
    private final char[] text;
    private final boolean filterQuotedLiterals;

    private static final char DELIMITER = '\'';
    private static final char[] EOL = new char[] { '\n' };
}
