/* Stand-in for the maker's SQL tools script parser: splits a SQL script into its commands. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * A statement ends with ";" outside quotes and comments or with a line holding only "/"; a PL/SQL
 * block (BEGIN, DECLARE, CREATE ... PROCEDURE/FUNCTION/PACKAGE/TRIGGER/TYPE) ends only with "/".
 * Client commands take one line; comments between commands are skipped.
 */
public class ScriptParser {

    private final String text;

    private int pos;

    private int line;

    public ScriptParser(InputStream in) {
        this(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public ScriptParser(Reader in) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        try (Reader reader = in) {
            for (int n; (n = reader.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        text = sb.toString();
    }

    /** The next command, or null at the end of the script. */
    public ISQLCommand next() {
        while (skipSpaceAndComments()) {
            String firstLine = restOfLine().trim();
            if (firstLine.equals("/")) {
                skipLine();
                continue;
            }
            int startLine = line;
            if (CLIENT.matcher(firstLine).lookingAt()) {
                skipLine();
                return command(firstLine, startLine, line - 1, SQLCommand.StmtType.G_C_SQLPLUS);
            }
            boolean block = BLOCK.matcher(firstLine).lookingAt();
            String sql = block ? readBlock() : readStatement();
            if (!sql.isEmpty()) {
                return command(sql, startLine, line, block ? SQLCommand.StmtType.G_C_PLSQL : SQLCommand.StmtType.G_C_SQL);
            }
        }
        return null;
    }

    /** Skips blanks and comments; false at the end of the script. */
    private boolean skipSpaceAndComments() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\n') {
                line++;
                pos++;
            } else if (Character.isWhitespace(c)) {
                pos++;
            } else if (text.startsWith("--", pos)) {
                skipToEndOfLine();
            } else if (text.startsWith("/*", pos)) {
                skipBlockComment();
            } else {
                return true;
            }
        }
        return false;
    }

    /** Reads up to the ";" that ends the statement, or up to a line holding only "/". */
    private String readStatement() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == ';') {
                String sql = text.substring(start, pos).trim();
                pos++;
                return sql;
            } else if (c == '\'' || c == '"') {
                skipQuoted(c);
            } else if (text.startsWith("--", pos)) {
                skipToEndOfLine();
            } else if (text.startsWith("/*", pos)) {
                skipBlockComment();
            } else if (c == '\n') {
                line++;
                pos++;
                if (restOfLine().trim().equals("/")) {
                    String sql = text.substring(start, pos).trim();
                    skipLine();
                    return sql;
                }
            } else {
                pos++;
            }
        }
        return text.substring(start).trim();
    }

    /** Reads a PL/SQL block up to the line holding only "/". */
    private String readBlock() {
        int start = pos;
        while (pos < text.length()) {
            if (pos > start && text.charAt(pos - 1) == '\n' && restOfLine().trim().equals("/")) {
                String sql = text.substring(start, pos).trim();
                skipLine();
                return sql;
            }
            if (text.charAt(pos) == '\n') {
                line++;
            }
            pos++;
        }
        return text.substring(start).trim();
    }

    private void skipQuoted(char quote) {
        pos++;
        while (pos < text.length() && text.charAt(pos) != quote) {
            if (text.charAt(pos) == '\n') {
                line++;
            }
            pos++;
        }
        pos++;
    }

    private void skipBlockComment() {
        int end = text.indexOf("*/", pos + 2);
        end = end < 0 ? text.length() : end + 2;
        for (int i = pos; i < end; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        pos = end;
    }

    private void skipToEndOfLine() {
        int end = text.indexOf('\n', pos);
        pos = end < 0 ? text.length() : end;
    }

    private void skipLine() {
        skipToEndOfLine();
        if (pos < text.length()) {
            line++;
            pos++;
        }
    }

    private String restOfLine() {
        int end = text.indexOf('\n', pos);
        return text.substring(pos, end < 0 ? text.length() : end);
    }

    private static SQLCommand command(String sql, int startLine, int endLine, SQLCommand.StmtType type) {
        SQLCommand.StmtSubType subType = SQLCommand.StmtSubType.G_S_OTHER;
        SQLCommand.StmtResultType resultType = SQLCommand.StmtResultType.G_R_NONE;
        if (type == SQLCommand.StmtType.G_C_SQL) {
            Matcher word = FIRST_WORD.matcher(sql);
            String first = word.lookingAt() ? word.group(1).toUpperCase(Locale.ROOT) : "";
            switch (first) {
                case "SELECT":
                case "WITH":
                    subType = SQLCommand.StmtSubType.G_S_SELECT;
                    resultType = SQLCommand.StmtResultType.G_R_QUERY;
                    break;
                case "INSERT":
                case "UPDATE":
                case "DELETE":
                case "MERGE":
                    subType = SQLCommand.StmtSubType.valueOf("G_S_" + first);
                    resultType = SQLCommand.StmtResultType.G_R_DML;
                    break;
                case "CREATE":
                case "ALTER":
                case "DROP":
                case "TRUNCATE":
                case "GRANT":
                case "REVOKE":
                case "COMMENT":
                case "RENAME":
                    subType = SQLCommand.StmtSubType.G_S_DDL;
                    break;
                default:
                    break;
            }
        }
        SQLCommand cmd = new SQLCommand(type, subType, resultType, true, Restricted.Level.NONE);
        cmd.setSQLOrig(sql);
        cmd.setModifiedSQL(sql);
        cmd.setLines(startLine, endLine);
        return cmd;
    }

    private static final Pattern FIRST_WORD = Pattern.compile("\\(*\\s*([A-Za-z]+)");

    private static final Pattern CLIENT = Pattern.compile(
            "(PRO|PROMPT|SET|REM|REMARK|WHENEVER|SPOOL|SHOW|DEFINE|UNDEFINE|COLUMN|COL|EXIT|QUIT)(\\s|;|$)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern BLOCK = Pattern.compile(
            "(BEGIN|DECLARE)\\b|CREATE\\s+(OR\\s+REPLACE\\s+)?(EDITIONABLE\\s+|NONEDITIONABLE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\b",
            Pattern.CASE_INSENSITIVE);
}
