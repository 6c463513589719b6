/* Stand-in for the maker's SQL tools script runner: runs script commands over JDBC. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.query.Bind;

/**
 * Runs one command at a time on the connection, binding {@code :name} to the context's bind
 * variables (or, row by row, to its batch variables), and writes what each command did ("Table
 * created.", "2 rows inserted."). A failed command writes its error; in JSON output the error also
 * goes to the statement's extra information; with WHENEVER SQLERROR (a non-zero SQL error setting)
 * it sets the context properties {@code sqldev.error} (TRUE), {@code sqldev.last.err.message} and
 * {@code sqldev.last.err.message.forsqlcode}. PROMPT writes its text; SET DEFINE ON or OFF turns
 * substitution on or off; EXIT and QUIT end the script; other client commands are ignored.
 */
public class ScriptRunner {

    private final Connection conn;

    private final OutputStream out;

    private final ScriptRunnerContext context;

    public ScriptRunner(Connection conn, OutputStream out, ScriptRunnerContext context) {
        this.conn = conn;
        this.out = out;
        this.context = context;
    }

    public void run(ISQLCommand cmd) {
        String sql = new Substitution(context).replace(cmd.getSql());
        try {
            if (cmd.isClientCommand()) {
                runClientCommand(sql);
                return;
            }
            if (context.isVerify()) {
                write(sql);
            }
            try {
                int[] counts = execute(sql);
                context.setDMLResult(counts);
                write(feedback(cmd, counts));
            } catch (SQLException e) {
                write(e.getMessage());
                if (out instanceof JSONWrapBufferedOutputStream) {
                    ((JSONWrapBufferedOutputStream) out).addExtraInfo("\"errorCode\":" + e.getErrorCode()
                            + ",\"errorLine\":" + (cmd.getStartLine() + 1) + ",\"errorColumn\":0,\"errorDetails\":"
                            + JSONWrapBufferedOutputStream.quote(e.getMessage().trim()));
                }
                if (context.getSqlError() != 0) {
                    context.putProperty("sqldev.error", Boolean.TRUE);
                    context.putProperty("sqldev.last.err.message", e.getMessage());
                    context.putProperty("sqldev.last.err.message.forsqlcode", "SQLCODE " + e.getErrorCode());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void runClientCommand(String sql) throws IOException {
        String[] words = sql.split("\\s+", 2);
        String first = words[0].toUpperCase(Locale.ROOT);
        if (first.startsWith("PRO")) {
            write(words.length > 1 ? words[1] : "");
        } else if (first.equals("EXIT") || first.equals("QUIT")) {
            context.setExited(true);
        } else if (words.length > 1 && first.equals("SET") && words[1].toUpperCase(Locale.ROOT).matches("DEF(INE)?\\s+(ON|OFF)\\s*;?")) {
            context.setSubstitutionOn(words[1].toUpperCase(Locale.ROOT).contains("ON"));
        }
    }

    /**
     * Runs the statement; the rows each run changed (one count, or one per batch row).
     */
    private int[] execute(String sql) throws SQLException {
        List<String> names = new ArrayList<>();
        String jdbcSql = positional(sql, names);
        if (names.isEmpty()) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
                return counts(stmt.getUpdateCount());
            }
        }
        try (PreparedStatement stmt = conn.prepareStatement(jdbcSql)) {
            Map<String, List<DataValue>> batch = context.getBatchVarMap();
            if (batch != null) {
                int rows = batch.values().iterator().next().size();
                for (int row = 0; row < rows; row++) {
                    for (int i = 0; i < names.size(); i++) {
                        stmt.setObject(i + 1, value(findBatch(batch, names.get(i)).get(row)));
                    }
                    stmt.addBatch();
                }
                return stmt.executeBatch();
            }
            for (int i = 0; i < names.size(); i++) {
                Bind bind = context.getVarMap().get(names.get(i).toUpperCase(Locale.ROOT));
                if (bind == null) {
                    throw new SQLException("Not all variables bound: " + names.get(i), "07000", 1008);
                }
                stmt.setObject(i + 1, value(bind.getDataValue()));
            }
            stmt.execute();
            return counts(stmt.getUpdateCount());
        }
    }

    private static int[] counts(int count) {
        return count < 0 ? null : new int[] { count };
    }

    private static List<DataValue> findBatch(Map<String, List<DataValue>> batch, String name) throws SQLException {
        for (Map.Entry<String, List<DataValue>> e : batch.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        throw new SQLException("Not all variables bound: " + name, "07000", 1008);
    }

    private static Object value(DataValue value) {
        return value == null ? null : value.getTypedValue();
    }

    /**
     * The statement with each {@code :name} outside quotes and comments replaced by "?", the names
     * added to the list in order.
     */
    static String positional(String sql, List<String> names) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1);
                end = end < 0 ? sql.length() : end + 1;
            } else if (sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? sql.length() : end;
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? sql.length() : end + 2;
            } else if (c == ':' && end < sql.length() && Character.isLetter(sql.charAt(end))) {
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || "_$#".indexOf(sql.charAt(end)) >= 0)) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                sb.append('?');
                i = end;
                continue;
            }
            sb.append(sql, i, end);
            i = end;
        }
        return sb.toString();
    }

    /** What the command did, in the words a script's log shows. */
    private static String feedback(ISQLCommand cmd, int[] counts) {
        String[] words = cmd.getSql().trim().split("\\s+");
        String verb = words[0].toUpperCase(Locale.ROOT);
        if (counts != null && cmd.getResultsType() == SQLCommand.StmtResultType.G_R_DML) {
            int rows = 0;
            for (int count : counts) {
                rows += Math.max(count, 0);
            }
            String done = verb.equals("MERGE") ? "merged" : verb.equals("INSERT") ? "inserted"
                    : verb.equals("UPDATE") ? "updated" : "deleted";
            return rows + (rows == 1 ? " row " : " rows ") + done + ".";
        }
        switch (verb) {
            case "COMMIT":
                return "Commit complete.";
            case "ROLLBACK":
                return "Rollback complete.";
            case "CREATE":
            case "ALTER":
            case "DROP":
            case "TRUNCATE":
                int kind = words.length > 3 && words[1].equalsIgnoreCase("OR") ? 3 : 1;
                kind += words.length > kind + 1 && words[kind].equalsIgnoreCase("PUBLIC") ? 1 : 0;
                String object = words.length > kind ? words[kind].toLowerCase(Locale.ROOT) : "statement";
                String past = verb.equals("DROP") ? "dropped" : verb.equals("TRUNCATE") ? "truncated"
                        : verb.equals("ALTER") ? "altered" : "created";
                return Character.toUpperCase(object.charAt(0)) + object.substring(1) + " " + past + ".";
            default:
                return cmd.getStmtType() == SQLCommand.StmtType.G_C_PLSQL ? "PL/SQL procedure successfully completed."
                        : "Statement processed.";
        }
    }

    private void write(String text) throws IOException {
        if (out != null) {
            out.write((text + "\n").getBytes(ScriptRunnerContext.outputEncoding()));
        }
    }
}
