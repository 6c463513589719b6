/* Stand-in for the maker's SQL tools code completion: a small working replacement that completes from the schema's own tables. */
package oracle.dbtools.app;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

/**
 * Completes the word that ends at a position of SQL text. After {@code FROM}, {@code JOIN},
 * {@code INTO}, {@code UPDATE} or {@code TABLE} (and after a comma of a {@code FROM} list) the
 * candidates are the tables and views of the connection's schema; after {@code name.} they are the
 * columns of the table that the name (or its alias in the statement) stands for; elsewhere in a
 * statement the columns of the statement's tables come first, then the keywords. Candidates start
 * with the word's text, whatever its case.
 */
public class SqlCompleter {

    private final Connection conn;

    public SqlCompleter(Connection conn) {
        this.conn = conn;
    }

    public CompletionList complete(String sql, int position) {
        String text = sql == null ? "" : sql;
        int end = Math.max(0, Math.min(position, text.length()));
        int start = end;
        while (start > 0 && isWordPart(text.charAt(start - 1))) {
            start--;
        }
        String prefix = text.substring(start, end).toUpperCase(Locale.ROOT);
        String statement = statementAround(text, start);
        List<LexerToken> before = LexerToken.parse(text.substring(statementStart(text, start), start));
        Map<String, String> tables = tablesOf(LexerToken.parse(statement));
        CompletionList list = new CompletionList();
        try {
            if (start > 0 && text.charAt(start - 1) == '.' && !before.isEmpty()) {
                // the word before the dot: a table of the statement, by its name or alias
                String qualifier = before.get(before.size() - 2 < 0 ? 0 : before.size() - 2).content.toUpperCase(Locale.ROOT);
                columns(list, tables.getOrDefault(qualifier, qualifier), prefix);
                return list;
            }
            if (expectsTable(before)) {
                tables(list, prefix);
                return list;
            }
            for (String table : tables.values()) {
                columns(list, table, prefix);
            }
        } catch (SQLException e) {
            // the schema cannot be read: keywords are what remains to offer
        }
        for (String keyword : Format.keywords().stream().sorted().toList()) {
            if (keyword.startsWith(prefix)) {
                list.add(keyword, CompletionItem.Type.KEYWORD);
            }
        }
        return list;
    }

    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private static int statementStart(String text, int position) {
        return text.lastIndexOf(';', Math.max(0, position - 1)) + 1;
    }

    private static String statementAround(String text, int position) {
        int end = text.indexOf(';', position);
        return text.substring(statementStart(text, position), end < 0 ? text.length() : end);
    }

    /** Whether the last keyword before the word asks for a table name. */
    private static boolean expectsTable(List<LexerToken> before) {
        for (int i = before.size() - 1; i >= 0; --i) {
            LexerToken token = before.get(i);
            String word = token.content.toUpperCase(Locale.ROOT);
            if (token.type == Token.IDENTIFIER && TABLE_KEYWORDS.contains(word)) {
                // FROM a, b: a comma goes on asking for tables; a name just written does not
                return i == before.size() - 1 || before.get(before.size() - 1).content.equals(",");
            }
            if (token.type == Token.IDENTIFIER && Format.keywords().contains(word)) {
                return false;
            }
        }
        return false;
    }

    /**
     * The tables that the statement's {@code FROM}, {@code JOIN}, {@code INTO} and {@code UPDATE}
     * name, by their aliases and their own names.
     */
    private static Map<String, String> tablesOf(List<LexerToken> tokens) {
        Map<String, String> tables = new LinkedHashMap<>();
        for (int i = 0; i < tokens.size(); ++i) {
            String word = tokens.get(i).content.toUpperCase(Locale.ROOT);
            if (!TABLE_KEYWORDS.contains(word)) {
                continue;
            }
            int j = i + 1;
            while (j < tokens.size() && tokens.get(j).type == Token.IDENTIFIER
                    && !Format.keywords().contains(tokens.get(j).content.toUpperCase(Locale.ROOT))) {
                String table = tokens.get(j).content.toUpperCase(Locale.ROOT);
                tables.put(table, table);
                j++;
                if (j < tokens.size() && tokens.get(j).content.equalsIgnoreCase("AS")) {
                    j++;
                }
                if (j < tokens.size() && tokens.get(j).type == Token.IDENTIFIER
                        && !Format.keywords().contains(tokens.get(j).content.toUpperCase(Locale.ROOT))) {
                    tables.put(tokens.get(j).content.toUpperCase(Locale.ROOT), table);
                    j++;
                }
                if (j < tokens.size() && tokens.get(j).content.equals(",") && word.equals("FROM")) {
                    j++;
                } else {
                    break;
                }
            }
        }
        return tables;
    }

    private void tables(CompletionList list, String prefix) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), like(prefix), null)) {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE");
                list.add(rs.getString("TABLE_NAME"), type != null && type.contains("VIEW") ? CompletionItem.Type.VIEW : CompletionItem.Type.TABLE);
            }
        }
    }

    private void columns(CompletionList list, String table, String prefix) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        List<String> names = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(null, conn.getSchema(), table, like(prefix))) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        }
        for (String name : names) {
            list.add(name, CompletionItem.Type.COLUMN);
        }
    }

    /** A metadata pattern for names that start with the prefix (its own wildcards escaped). */
    private static String like(String prefix) {
        return prefix.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") + "%";
    }

    private static final java.util.Set<String> TABLE_KEYWORDS = java.util.Set.of("FROM", "JOIN", "INTO", "UPDATE", "TABLE");
}
