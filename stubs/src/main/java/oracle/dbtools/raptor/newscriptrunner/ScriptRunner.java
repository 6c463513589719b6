/* Stand-in for the maker's SQL tools script runner: runs script commands over JDBC. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Runs one command at a time on the connection. A failed command sets the context properties
 * {@code sqldev.error} (TRUE), {@code sqldev.last.err.message} and
 * {@code sqldev.last.err.message.forsqlcode}; PROMPT writes its text; SET DEFINE ON or OFF turns
 * substitution on or off; other client commands are ignored.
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
        String sql = substitute(cmd.getSql());
        try {
            if (cmd.isClientCommand()) {
                String[] words = sql.split("\\s+", 2);
                if (words[0].toUpperCase().startsWith("PRO")) {
                    write(words.length > 1 ? words[1] : "");
                } else if (words.length > 1 && words[0].equalsIgnoreCase("SET") && words[1].toUpperCase().matches("DEF(INE)?\\s+(ON|OFF)\\s*;?")) {
                    context.setSubstitutionOn(words[1].toUpperCase().contains("ON"));
                }
                return;
            }
            if (context.isVerify()) {
                write(sql);
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
            } catch (SQLException e) {
                write(e.getMessage());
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

    @SuppressWarnings("unchecked")
    private String substitute(String sql) {
        if (!context.isSubstitutionOn()) {
            return sql;
        }
        for (Map.Entry<String, String> e : ((Map<String, String>) context.getMap()).entrySet()) {
            sql = sql.replace("&&" + e.getKey() + ".", e.getValue()).replace("&" + e.getKey() + ".", e.getValue())
                    .replace("&&" + e.getKey(), e.getValue()).replace("&" + e.getKey(), e.getValue());
        }
        return sql;
    }

    private void write(String text) throws IOException {
        if (out != null) {
            out.write((text + "\n").getBytes(ScriptRunnerContext.outputEncoding()));
        }
    }
}
