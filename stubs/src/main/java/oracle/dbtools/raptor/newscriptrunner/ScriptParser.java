/* Stand-in for the maker's SQL tools script parser: splits a SQL script into its commands. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * A statement ends with ";" at the end of a line or with a line holding only "/"; a PL/SQL block
 * (BEGIN, DECLARE, CREATE ... PROCEDURE/FUNCTION/PACKAGE/TRIGGER/TYPE) ends only with "/". Client
 * commands take one line; "--" comment lines are skipped.
 */
public class ScriptParser {

    private final BufferedReader reader;

    public ScriptParser(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** The next command, or null at the end of the script. */
    public ISQLCommand next() {
        try {
            StringBuilder sql = new StringBuilder();
            boolean block = false;
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (sql.length() == 0) {
                    if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.equals("/")) {
                        continue;
                    }
                    if (CLIENT.matcher(trimmed).lookingAt()) {
                        return command(trimmed, true);
                    }
                    block = BLOCK.matcher(trimmed).lookingAt();
                }
                if (trimmed.equals("/")) {
                    return command(sql.toString().trim(), false);
                }
                if (!block && trimmed.endsWith(";")) {
                    sql.append(line, 0, line.lastIndexOf(';'));
                    return command(sql.toString().trim(), false);
                }
                sql.append(line).append('\n');
            }
            return sql.toString().trim().isEmpty() ? null : command(sql.toString().trim(), false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ISQLCommand command(String sql, boolean client) {
        return new ISQLCommand() {
            @Override
            public String getSql() {
                return sql;
            }

            @Override
            public boolean isClientCommand() {
                return client;
            }
        };
    }

    private static final Pattern CLIENT = Pattern.compile(
            "(PRO|PROMPT|SET|REM|REMARK|WHENEVER|SPOOL|SHOW|DEFINE|UNDEFINE|COLUMN|COL|EXIT|QUIT)(\\s|$)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern BLOCK = Pattern.compile(
            "(BEGIN|DECLARE)\\b|CREATE\\s+(OR\\s+REPLACE\\s+)?(EDITIONABLE\\s+|NONEDITIONABLE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\b",
            Pattern.CASE_INSENSITIVE);
}
