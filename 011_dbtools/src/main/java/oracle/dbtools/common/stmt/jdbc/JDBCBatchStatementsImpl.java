/*
 * Splits a script into separate SQL statements and runs each one, in order, with its own
 * PreparedStatement and executeUpdate. A SQLException stops the loop and propagates. A
 * LiteralTextFilter tokenizes the text, and only TEXT tokens are split on separators, while all
 * other tokens are copied whole into the current statement. StatementIterator buffers text until a
 * separator, emits the trimmed statement, and flushes what is left when the input ends.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.common.stmt.LiteralTextFilter;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.M2NIterator;

public class JDBCBatchStatementsImpl implements JDBCBatchStatements {

    private JDBCBatchStatementsImpl(final CharSequence text) {

        this.text = text;
    }

    public void execute(final Connection conn) throws SQLException {

        final Iterator<String> stmts = new StatementIterator(text);

        try {

            while (stmts.hasNext()) {

                final String sql = stmts.next();

                // Each statement gets its own PreparedStatement, which is closed before the next
                // one is prepared.
                try (PreparedStatement ps = conn.prepareStatement(sql)) {

                    ps.executeUpdate();
                }
            }

        } finally {

            // Runs even when a statement fails, so the iterator is always closed.
            Closeables.close(stmts);
        }
    }

    public Builder modify() {
    	return null;
    }

    private final CharSequence text;

    static class Builder implements JDBCBatchStatements.Builder {

        public Builder append(final char c) throws IOException {
            text.append(c);
            return this;
        }

        public Builder append(final CharSequence text) {

            this.text.append(text);

            return this;
        }

        public Builder append(final CharSequence csq, final int start, final int end) throws IOException {

            text.append(csq, start, end);

            return this;
        }

        public JDBCBatchStatements build() {

            // Takes a String snapshot of the buffer, so later appends or clear() don't affect the
            // built script.
            return new JDBCBatchStatementsImpl(text.toString());
        }

        public Builder clear() {

            text.setLength(0);

            return this;
        }

        private final StringBuilder text = new StringBuilder();
    }

    private static class StatementIterator extends M2NIterator<LiteralTextFilter.TextToken, String> {

        public StatementIterator(final CharSequence text) {

            super(new LiteralTextFilter(text));
        }

        protected void add(final CharSequence text) {

            // Blank or whitespace-only statements are dropped. A trimmed statement ending in
            // newline then "/" loses those two characters, so "create type t as object(x
            // number)\n/" becomes "create type t as object(x number)".
            String trimmed = text.toString().trim();

            if (trimmed.length() > 0) {
                
                if (trimmed.endsWith("\n/")) {
                    
                    // Some DDL statements (e.g. TYPE or FUNCTION create) may end with a /
                    trimmed = trimmed.substring(0, trimmed.length()-2);
                }

                super.add(trimmed);
            }
        }

        protected void append(final CharSequence text) {

            stmt.append(text);
        }

        /**
         * Emits the remaining buffered text once the input is exhausted; add() discards it when it
         * is only whitespace.
         */
        protected void finished() {

            if (stmt.length() > 0) {

                add(stmt);
            }
        }

        protected void process(final LiteralTextFilter.TextToken token) {

            // Only TEXT tokens are split, so separators inside other token types stay part of the
            // current statement.
            if (LiteralTextFilter.TokenType.TEXT == token.type()) {
                
                final String text = token.text().toString();

                // Separators are ";" optionally followed by whitespace, "/" and whitespace, a bare
                // ";", or "/" on a line of its own. The limit -1 keeps trailing empties, so "x;"
                // gives ["x", ""].
                final String[] segments = text.split("(;\\s*/\\s*|;|\\n/\\n)", -1);

                if (segments.length == 1) {

                    append(segments[0]);

                } else {

                    // The first segment completes the buffered statement. For "a;b;c", "a" is
                    // emitted, "b" is emitted directly, and "c" stays buffered because the next
                    // token may continue it.
                    append(segments[0]);
                    add(stmt);

                    stmt = new StringBuilder();

                    if (segments.length > 2) {

                        for (int i = 1; i < (segments.length - 1); i++) {

                            add(segments[i]);
                        }
                    }

                    append(segments[segments.length - 1]);
                }

            } else {

                append(token.text());
            }
        }

        private StringBuilder stmt = new StringBuilder();
    }
}
