/*
 * Mutable record of how a table copy ended: whether a target table was created, whether the copy
 * finished, a result code, the elapsed time, the rows copied, the logged SQL statements and the
 * messages with their parameters. Callers populate it through setters and pass it on, for example
 * inside an IngestCopyResult.
 */
package oracle.dataingest.copyjob;

import java.util.List;

import oracle.dataingest.messagequeue.MessagesAndParameters;

/**
 * Return value after an ingest producer method runs and also the end result of the consumer method.
 *
 */
public class ORDSCopyResult {
	/**
	 * Two results are equal when createdTable, elapsedTime, finished, resultCode and rowsCopied
	 * all match, and a null Long equals only null; the SQL log and the message list take no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ORDSCopyResult other = (ORDSCopyResult)obj;
		if ( createdTable != other.createdTable) {
			return false;
		}
		if (elapsedTime == null) {
			if (other.elapsedTime != null) {
				return false;
			}
		} else if ( !elapsedTime.equals(other.elapsedTime)) {
			return false;
		}
		if ( finished != other.finished) {
			return false;
		}
		if ( resultCode != other.resultCode) {
			return false;
		}
		if (rowsCopied == null) {
			if (other.rowsCopied != null) {
				return false;
			}
		} else if ( !rowsCopied.equals(other.rowsCopied)) {
			return false;
		}
		return true;
	}
	public Long getElapsedTime() {
		return elapsedTime;
	}
	public List<MessagesAndParameters> getMessagesAndParameters() {
		return messagesAndParameters;
	}
	public int getResultCode() {
		return resultCode;
	}
	public Long getRowsCopied() {
		return rowsCopied;
	}
	public List<String> getSqlLog() {
		return sqlLog;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same five fields that equals compares, so equal results always share a hash
		// code.
		result = prime * result + (createdTable ? 1231 : 1237);
		result = prime * result + ((elapsedTime == null) ? 0 : elapsedTime.hashCode());
		result = prime * result + (finished ? 1231 : 1237);
		result = prime * result + resultCode;
		result = prime * result + ((rowsCopied == null) ? 0 : rowsCopied.hashCode());
		return result;
	}
	public boolean isCreateTable() {
		return createdTable;
	}

	public boolean isFinished() {
		return finished;
	}
	public void setCreateTable(boolean isCreateTable) {
		this.createdTable = isCreateTable;
	}

	public void setElapsedTime(Long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	public void setMessagesAndParameters(List<MessagesAndParameters> messagesAndParameters) {
		this.messagesAndParameters = messagesAndParameters;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setRowsCopied(Long endRow) {
		this.rowsCopied = endRow;
	}
	/**
	 * The list is kept by reference, so lines its owner adds later show up here.
	 */
	public void setSqlLog(List<String> copyLogSql) {
		sqlLog = copyLogSql;
	}
	private boolean createdTable;
	private boolean finished;
	private List<MessagesAndParameters> messagesAndParameters;
	private int resultCode;
	
	private Long elapsedTime;
	private Long rowsCopied;
	private List<String> sqlLog;
}
