/*
 * Mutable result record for one ingest step, holding a return code, a done flag, a message, the
 * detailed ORDSCopyResult and any exception raised at run time. Producers fill it through setters,
 * and readers fetch the values with getters.
 */
package oracle.dataingest.copyjob;

/**
 * Return value after an ingest producer method runs and also the end result of the consumer method.
 *
 */
public class IngestCopyResult {
	/**
	 * Equality compares only doneFlag, message and retcode, so two results that differ only in
	 * copy result or exception are equal.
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
		IngestCopyResult other = (IngestCopyResult)obj;
		if (doneFlag != other.doneFlag) {
			return false;
		}
		if (message == null) {
			if ( other.message != null) {
				return false;
			}
		} else if ( !message.equals(other.message)) {
			return false;
		}
		if ( retcode != other.retcode) {
			return false;
		}
		return true;
	}
	public Exception getException() {
		return runTimeException;
	}
	public ORDSCopyResult getCopyResult() {
		return copyResult;
	}

	public String getMessage() {
		return message;
	}

	public int getRetcode() {
		return retcode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false, and only the
		// fields equals compares are hashed.
		result = prime * result + (doneFlag ? 1231 : 1237);
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + retcode;
		return result;
	}

	public boolean isDoneFlag() {
		return doneFlag;
	}

	
	public void setException(Exception runTimeException) {
		this.runTimeException = runTimeException;
	}
	public void setCopyResult(ORDSCopyResult copyResult) {
		this.copyResult = copyResult;
	}

	public void setDoneFlag(boolean doneFlag) {
		this.doneFlag = doneFlag;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRetcode(int retcode) {
		this.retcode = retcode;
	}

	private int retcode;
	private boolean doneFlag;
	private String message;
	private ORDSCopyResult copyResult;
	private Exception runTimeException;
}
