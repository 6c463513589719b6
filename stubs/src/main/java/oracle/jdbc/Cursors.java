/* Stand-in for the maker's JDBC driver: a CURSOR(subquery) column of a query, which the stand-in database lacks, answered as a nested result set. */
package oracle.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * A query's {@code CURSOR(subquery) alias} columns: the stand-in runs each as an
 * {@code ARRAY(subquery)} of its rows and answers the column as a result set of those rows, with
 * the subquery's column names.
 */
final class Cursors {

    private Cursors(final String sql, final Map<String, List<String>> columns) {
        this.sql = sql;
        this.columns = columns;
    }

    /**
     * The query in the stand-in's terms, or null when it has no cursor column.
     */
    static Cursors of(final String sql) {
        final Matcher start = CURSOR.matcher(sql);
        if (!start.find()) {
            return null;
        }
        final StringBuilder rewritten = new StringBuilder();
        final Map<String, List<String>> columns = new LinkedHashMap<>();
        int from = 0;
        do {
            final int open = start.end() - 1;
            final int close = closing(sql, open);
            final String subquery = sql.substring(open + 1, close);
            final Matcher alias = ALIAS.matcher(sql).region(close + 1, sql.length());
            final List<String> names = selectList(subquery);
            if (!alias.lookingAt() || names.isEmpty()) {
                return null;
            }
            columns.put(alias.group(1).toUpperCase(Locale.ROOT), names);
            rewritten.append(sql, from, start.start()).append("array(");
            if (names.size() == 1) {
                rewritten.append(subquery);
            } else {
                // several columns: each row as one value
                final Matcher select = SELECT.matcher(subquery);
                select.lookingAt();
                rewritten.append("select row(").append(subquery, select.end(), topLevel(subquery, " from ")).append(')')
                        .append(subquery.substring(topLevel(subquery, " from ")));
            }
            rewritten.append(')');
            from = close + 1;
        } while (start.find(from));
        rewritten.append(sql.substring(from));
        return new Cursors(rewritten.toString(), columns);
    }

    /**
     * The value of the column as a result set of the subquery's rows when it is a cursor column.
     */
    Object value(final ResultSet rs, final Object column, final Object value) throws SQLException {
        final String label = column instanceof String ? (String) column
                : rs.getMetaData().getColumnLabel((Integer) column);
        final List<String> names = columns.get(label.toUpperCase(Locale.ROOT));
        if (names == null || !(value instanceof Array)) {
            return value;
        }
        final SimpleResultSet rows = new SimpleResultSet();
        for (final String name : names) {
            rows.addColumn(name, Types.OTHER, 0, 0);
        }
        for (final Object row : (Object[]) ((Array) value).getArray()) {
            rows.addRow(row instanceof ResultSet ? values((ResultSet) row, names.size())
                    : row instanceof Object[] ? (Object[]) row : new Object[] { row });
        }
        return rows;
    }

    /** The values of a row of several columns, which the stand-in gives as a result set of one row. */
    private static Object[] values(final ResultSet row, final int size) throws SQLException {
        final Object[] values = new Object[size];
        row.next();
        for (int i = 0; i < size; ++i) {
            values[i] = row.getObject(i + 1);
        }
        return values;
    }
    /** The names of the subquery's columns: each one's alias or the last part of its name. */
    private static List<String> selectList(final String subquery) {
        final List<String> names = new ArrayList<>();
        final Matcher select = SELECT.matcher(subquery);
        final int end = topLevel(subquery, " from ");
        if (!select.lookingAt() || end < 0) {
            return names;
        }
        final String list = subquery.substring(select.end(), end);
        int depth = 0;
        int item = 0;
        for (int i = 0; i <= list.length(); ++i) {
            final char c = i < list.length() ? list.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                final String[] words = list.substring(item, i).trim().split("[\\s.]+");
                names.add(words[words.length - 1].replace("\"", ""));
                item = i + 1;
            }
        }
        return names;
    }

    /** Where the text (in lower case) first stands outside parentheses, or -1. */
    private static int topLevel(final String sql, final String text) {
        final String lower = sql.toLowerCase(Locale.ROOT).replaceAll("\\s", " ");
        int depth = 0;
        for (int i = 0; i < lower.length(); ++i) {
            depth += lower.charAt(i) == '(' ? 1 : lower.charAt(i) == ')' ? -1 : 0;
            if (depth == 0 && lower.startsWith(text, i)) {
                return i;
            }
        }
        return -1;
    }

    /** The parenthesis closing the one at the index. */
    private static int closing(final String sql, final int open) {
        int depth = 0;
        for (int i = open; i < sql.length(); ++i) {
            depth += sql.charAt(i) == '(' ? 1 : sql.charAt(i) == ')' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return sql.length() - 1;
    }

    final String sql;

    private final Map<String, List<String>> columns;

    private static final Pattern CURSOR = Pattern.compile("(?i)\\bcursor\\s*\\(");

    private static final Pattern ALIAS = Pattern.compile("(?i)\\s*(?:as\\s+)?\"?(\\w+)\"?");

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+");
}
