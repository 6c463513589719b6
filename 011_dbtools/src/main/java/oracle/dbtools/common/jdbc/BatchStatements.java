/*
 * Splits a script into separate SQL statements lazily and can execute them one at a time.
 * LiteralTextFilter tokenizes the text, and process looks for terminators only in TEXT tokens.
 * Terminator characters inside other token types therefore stay part of the current statement.
 * Text builds up in a buffer, each terminator flushes the buffer through add, which trims it and
 * drops empty results, and finished flushes whatever remains.
 */
package oracle.dbtools.common.jdbc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.common.stmt.LiteralTextFilter;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.common.util.StreamCopy;

public class BatchStatements extends M2NIterator<LiteralTextFilter.TextToken, String> {
	
	/**
	 * Loads a classpath resource relative to clazz. A missing resource or a read error is wrapped
	 * in JDBCException.
	 */
	public static Iterable<String> statements(Class<?> clazz, String fileName) {
		try (InputStream in = clazz.getResourceAsStream(fileName)) {
			if (in == null) {
				throw JDBCException.wrap(new FileNotFoundException(fileName));
			}
			String text = StreamCopy.string(in);
			return statements(text);
		} catch (IOException e) {
			throw JDBCException.wrap(e);
		}
	}
	
	/**
	 * Each iteration creates a fresh splitter, so the returned Iterable can be traversed more than
	 * once.
	 */
	public static Iterable<String> statements(String text) {
		return new Iterable<String>() {

			@Override
			public Iterator<String> iterator() {
				return new BatchStatements(text);
			}

			public String toString() {
				return text;
			}

		};
	}
		
	/**
	 * Every statement runs as its own call in the same transaction, and the first failure stops
	 * the loop as a JDBCException.
	 */
	public static void call(JDBCCallProvider jdbc, Transaction txn, Iterable<String> statements) {
		for (String stmt : statements) {
			call(jdbc, txn, stmt);
		}		
	}

	private static void call(JDBCCallProvider jdbc, Transaction txn, String stmt) {
		Statement jdbcStmt = null;
		try {
			jdbcStmt = StatementsProvider.getInstance().call().append(stmt).build();
			try (JDBCCall call = jdbc.call(txn, jdbcStmt)) {
				call.execute();
			}
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		}		
	}
	
	protected void finished() {
		if (stmt.length() > 0) {
			add(stmt);
		}
	}
	
	private BatchStatements(CharSequence text) {
		super(new LiteralTextFilter(text));	
	}

	@Override
	protected void process(LiteralTextFilter.TextToken token) {
		if (LiteralTextFilter.TokenType.TEXT == token.type()) {
			String text = token.text().toString();
			// The terminators are ";" followed by optional whitespace and "/", a lone ";", or "/"
			// on a line of its own; the limit of -1 keeps trailing empty segments. For example,
			// "a;b;c" yields [a, b, c]: "a" completes the buffered statement, "b" is added on its
			// own, and "c" starts the next buffer.
			String[] segments = text.split("(;\\s*/\\s*|;|\\n/\\n)", -1);
			if (segments.length == 1) {
				append(segments[0]);
			} else {
				append(segments[0]);
				add(stmt);
				stmt = new StringBuilder();
				if (segments.length > 2) {
					for (int i=1; i<segments.length-1; i++) {
						add(segments[i]);	
					}	
				}
				append(segments[segments.length-1]);
			}
		} else {
			append(token.text());
		}
	}
	
	protected void append(CharSequence text) {
		stmt.append(text);
	}
	
	protected void add(CharSequence text) {
		String trimmed = text.toString().trim();
		if (trimmed.length() > 0) {
			// Removes a closing slash line at the end of the text, which the "\n/\n" pattern
			// misses when no newline follows it.
			if (trimmed.endsWith("\n/")) {
				trimmed = trimmed.substring(0, trimmed.length() - 2);
			}
			super.add(trimmed);
		}
	}
	
	private StringBuilder stmt = new StringBuilder();	
}
