/* Stand-in for the maker's SQL tools formatter: a small working replacement that lays SQL text out clause by clause. */
package oracle.dbtools.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

/**
 * Formats SQL text: keywords in upper case, identifiers in the case of the {@code idCase} option
 * (as written when it is not set), each main clause of a statement on a line of its own with its
 * items indented below it, one item a line, {@code AND}/{@code OR} of a condition on lines of their
 * own, a blank line between statements. Strings, quoted identifiers and comments are kept as written.
 */
public class Format {

    /** The case identifiers are written in. */
    public enum Case {
        UPPER
    }

    private Map<String, Object> options = new HashMap<>();

    public void setOptions(Map<String, Object> options) {
        this.options = new HashMap<>(options);
    }

    public String format(String sql) {
        List<LexerToken> tokens = LexerToken.parse(sql);
        StringBuilder out = new StringBuilder();
        int depth = 0;
        int previousEnd = 0;
        String previous = null;
        Token previousType = null;
        boolean lineStart = true;
        for (int i = 0; i < tokens.size(); ++i) {
            LexerToken token = tokens.get(i);
            String comment = sql.substring(previousEnd, token.begin).trim();
            if (!comment.isEmpty()) {
                separate(out, lineStart, previous, previousType, "/");
                out.append(comment);
                lineStart = comment.contains("--");
                if (lineStart) {
                    out.append('\n');
                }
            }
            String text = token.content;
            int end = token.begin + text.length();
            // the lexer gives operators a character each: join the two-character ones
            if (token.type == Token.OPERATION && i + 1 < tokens.size() && tokens.get(i + 1).begin == end
                    && TWO_CHARACTER_OPERATORS.contains(text + tokens.get(i + 1).content)) {
                text = text + tokens.get(++i).content;
                end++;
            }
            previousEnd = end;
            String word = token.type == Token.IDENTIFIER ? text.toUpperCase() : null;
            boolean keyword = word != null && KEYWORDS.contains(word);
            if (keyword) {
                text = word;
            } else if (token.type == Token.IDENTIFIER && options.get("idCase") == Case.UPPER) {
                text = word;
            }
            if (text.equals(";")) {
                out.append(";\n\n");
                depth = 0;
                lineStart = true;
                previous = null;
                continue;
            }
            if (depth == 0 && keyword && CLAUSES.contains(word)) {
                newLine(out, lineStart, 0);
                out.append(text);
                // the words that complete the clause's keyword stay on its line (GROUP BY, LEFT OUTER JOIN, UNION ALL)
                while (i + 1 < tokens.size() && COMPLETIONS.getOrDefault(word, Set.of()).contains(tokens.get(i + 1).content.toUpperCase())) {
                    word = tokens.get(++i).content.toUpperCase();
                    out.append(' ').append(word);
                    previousEnd = tokens.get(i).begin + word.length();
                }
                newLine(out, false, SET_OPERATORS.contains(word) ? 0 : 1);
                lineStart = true;
            } else if (depth == 0 && keyword && (word.equals("AND") || word.equals("OR")) && !"BETWEEN".equals(betweenOpen(tokens, i))) {
                newLine(out, lineStart, 1);
                out.append(text);
                lineStart = false;
            } else if (depth == 0 && text.equals(",")) {
                out.append(',');
                newLine(out, false, 1);
                lineStart = true;
            } else {
                if (!lineStart) {
                    separate(out, false, previous, previousType, text);
                }
                out.append(text);
                lineStart = false;
            }
            if (text.equals("(")) {
                depth++;
            } else if (text.equals(")") && depth > 0) {
                depth--;
            }
            previous = keyword ? word : text;
            previousType = token.type;
        }
        String rest = sql.substring(previousEnd).trim();
        if (!rest.isEmpty()) {
            separate(out, lineStart, previous, previousType, "/");
            out.append(rest);
        }
        return out.toString().replaceAll("[ \\t]+\n", "\n").strip();
    }

    /** The keyword BETWEEN when it opened the range that this AND closes. */
    private static String betweenOpen(List<LexerToken> tokens, int index) {
        int depth = 0;
        for (int i = index - 1; i >= 0; --i) {
            String text = tokens.get(i).content.toUpperCase();
            if (text.equals(")")) {
                depth++;
            } else if (text.equals("(")) {
                depth--;
            } else if (depth == 0 && (text.equals("AND") || text.equals("OR") || CLAUSES.contains(text))) {
                return null;
            } else if (depth == 0 && text.equals("BETWEEN")) {
                return text;
            }
        }
        return null;
    }

    private static void newLine(StringBuilder out, boolean lineStart, int indent) {
        if (!lineStart && out.length() > 0) {
            out.append('\n');
        }
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        out.append(INDENT.repeat(indent));
    }

    /** A space between two tokens, except where SQL writes them together. */
    private static void separate(StringBuilder out, boolean lineStart, String previous, Token previousType, String next) {
        if (lineStart || previous == null || out.length() == 0) {
            return;
        }
        boolean together = next.equals(",") || next.equals(")") || next.equals(".") || previous.equals("(") || previous.equals(".")
                || previous.equals(":") || previous.equals("@")
                || (next.equals("(") && previousType == Token.IDENTIFIER && !KEYWORDS.contains(previous))
                || (previousType == Token.OPERATION && (previous.equals("-") || previous.equals("+")) && unary(out, previous));
        if (!together) {
            out.append(' ');
        }
    }

    /** Whether the sign just written stands before its operand (after an operator, a comma, a bracket or a keyword). */
    private static boolean unary(StringBuilder out, String sign) {
        String before = out.substring(0, out.length() - sign.length()).stripTrailing();
        if (before.isEmpty()) {
            return true;
        }
        char c = before.charAt(before.length() - 1);
        if ("(,=<>*/+-|".indexOf(c) >= 0) {
            return true;
        }
        int start = before.length();
        while (start > 0 && Character.isLetter(before.charAt(start - 1))) {
            start--;
        }
        return KEYWORDS.contains(before.substring(start).toUpperCase()) && !before.substring(start).isEmpty();
    }

    private static final String INDENT = "    ";

    private static final Set<String> TWO_CHARACTER_OPERATORS = Set.of("<=", ">=", "<>", "!=", "^=", "||", ":=", "=>", "**");

    /** Keywords that open a clause of a statement. */
    private static final Set<String> CLAUSES = Set.of("SELECT", "FROM", "WHERE", "GROUP", "ORDER", "HAVING", "UNION", "INTERSECT",
            "MINUS", "INTO", "VALUES", "SET", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "ON", "UPDATE", "DELETE", "INSERT",
            "CONNECT", "START", "WITH");

    /** The keywords that complete a clause's keyword (GROUP BY, LEFT OUTER JOIN, INSERT INTO, ...). */
    private static final Map<String, Set<String>> COMPLETIONS = Map.ofEntries(Map.entry("GROUP", Set.of("BY")),
            Map.entry("ORDER", Set.of("BY")), Map.entry("CONNECT", Set.of("BY")), Map.entry("START", Set.of("WITH")),
            Map.entry("INSERT", Set.of("INTO")), Map.entry("DELETE", Set.of("FROM")), Map.entry("UNION", Set.of("ALL")),
            Map.entry("INNER", Set.of("JOIN")), Map.entry("CROSS", Set.of("JOIN")), Map.entry("LEFT", Set.of("OUTER", "JOIN")),
            Map.entry("RIGHT", Set.of("OUTER", "JOIN")), Map.entry("FULL", Set.of("OUTER", "JOIN")), Map.entry("OUTER", Set.of("JOIN")));

    /** Clauses between two queries, after which the next query starts unindented. */
    private static final Set<String> SET_OPERATORS = Set.of("UNION", "ALL", "INTERSECT", "MINUS");

    private static final Set<String> KEYWORDS = Set.of("ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BEGIN", "BETWEEN", "BY",
            "CASE", "CHECK", "COLUMN", "COMMENT", "COMMIT", "CONNECT", "CONSTRAINT", "CREATE", "CROSS", "DECLARE", "DEFAULT", "DELETE",
            "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FETCH", "FIRST", "FOREIGN", "FROM", "FULL", "GRANT", "GROUP",
            "HAVING", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "MERGE", "MINUS",
            "NEXT", "NOT", "NULL", "OF", "OFFSET", "ON", "ONLY", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "REPLACE", "REVOKE",
            "RIGHT", "ROLLBACK", "ROWS", "SELECT", "SET", "START", "TABLE", "THEN", "TO", "TRUNCATE", "UNION", "UNIQUE", "UPDATE",
            "USING", "VALUES", "VIEW", "WHEN", "WHERE", "WITH");

    static Set<String> keywords() {
        return KEYWORDS;
    }
}
