package oracle.dbtools.dispatch;

public interface DispatchScore extends Comparable<DispatchScore> {
	/* Shared score for requests that no dispatcher can handle */
	DispatchScore CANNOT_DISPATCH = new CannotDispatch();
	
	/**
	 * Only scores that report a match are compared by the chooser; a non-matching score is never
	 * chosen.
	 */
	public boolean isMatch();

	// implementers should perform a type safety check as dispatchers need to compare
	// scores and records from implementing sources - allowing isMatch to be checked, multiple values to be stored... 
	// etc.
	public int compareTo(DispatchScore o);
	
	final static class CannotDispatch implements DispatchScore {
		private CannotDispatch() {
			/* NO-OP */
		}
		
		@Override
		public boolean isMatch() {
			return false;
		}

		@Override
		public int compareTo(DispatchScore o) {
			// Ranks below every other score, so any matching score compares greater against this
			// starting value in the chooser.
			return o instanceof CannotDispatch ? 0 : Integer.MIN_VALUE;
		}
	}
}
