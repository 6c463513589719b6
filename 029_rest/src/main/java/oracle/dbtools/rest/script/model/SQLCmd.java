/*
 * Pairs a script-runner command with a statement count, set through a builder.
 */
package oracle.dbtools.rest.script.model;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

public interface SQLCmd {
	public ISQLCommand getSQLCommand();
	public int getStmtCount();

	public interface Builder{
		public SQLCmd build();
		public Builder stmtCount(int stmtCount);
	}
}
