/*
 * Immutable holder of one command and its statement count, built by a Builder that fixes the
 * command in its constructor and lets the count be set afterwards.
 */
package oracle.dbtools.rest.script.model;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

public class SQLCmdImpl implements SQLCmd {
	final ISQLCommand sqlCommamd;
	final int stmtCount;

	private SQLCmdImpl(Builder builder) {
		this.sqlCommamd = builder.sqlCommand;
		this.stmtCount = builder.stmtCount;
	}

	@Override
	public ISQLCommand getSQLCommand() {
		return this.sqlCommamd;
	}

	@Override
	public int getStmtCount() {
		return this.stmtCount;
	}

	public static class Builder implements SQLCmd.Builder {
		final ISQLCommand sqlCommand;
		/**
		 * The count stays zero, the int default, when stmtCount() is never called.
		 */
		int stmtCount;

		public Builder(ISQLCommand sqlCmd) {
			this.sqlCommand = sqlCmd;
		}

		@Override
		public SQLCmd build() {
			return new SQLCmdImpl(this);
		}

		@Override
		public Builder stmtCount(int stmtCount) {
			this.stmtCount = stmtCount;
			return this;
		}
	}
}
