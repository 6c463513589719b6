/* Stand-in for the maker's SQL tools lexer: a small working replacement that splits SQL text into tokens. */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A token of SQL text: its text and kind. Whitespace and comments are left out of parse.
 */
public class LexerToken {

    public final String content;
    public final Token type;
    public final int begin;

    LexerToken(String content, Token type, int begin) {
        this.content = content;
        this.type = type;
        this.begin = begin;
    }

    /**
     * The tokens of the SQL text: identifiers (letters, digits, _, $, #), digit runs, quoted
     * strings (a doubled quote inside them included), double-quoted identifiers, and single-character operators.
     */
    public static List<LexerToken> parse(String sql) {
        List<LexerToken> tokens = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == '\'' || c == '"') {
                i++;
                // a doubled quote stands for one quote inside the string or name
                while (i < n && !(sql.charAt(i) == c && (i + 1 == n || sql.charAt(i + 1) != c))) {
                    i += sql.charAt(i) == c ? 2 : 1;
                }
                i = Math.min(i + 1, n);
                tokens.add(new LexerToken(sql.substring(start, i), c == '\'' ? Token.QUOTED_STRING : Token.DQUOTED_STRING, start));
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                tokens.add(new LexerToken(sql.substring(start, i), Token.DIGITS, start));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new LexerToken(sql.substring(start, i), Token.IDENTIFIER, start));
            } else {
                i++;
                tokens.add(new LexerToken(sql.substring(start, i), Token.OPERATION, start));
            }
        }
        return tokens;
    }

    @Override
    public String toString() {
        return content;
    }
}
