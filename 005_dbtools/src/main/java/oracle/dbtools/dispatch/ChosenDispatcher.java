package oracle.dbtools.dispatch;

/**
 * Pairs the winning dispatcher with its score. When nothing matched, the chooser builds this with
 * CANNOT_DISPATCH and a null dispatcher, so callers must check the score before using
 * dispatcher().
 */
public class ChosenDispatcher<T> {		
	private final Dispatchable<T> dispatcher;
	private final DispatchScore score;
	
	public ChosenDispatcher(DispatchScore score, Dispatchable<T> dispatcher) {
		super();
		this.score = score;
		this.dispatcher = dispatcher;
	}

	/**
	 * The chosen dispatcher.
	 * 
	 * @return The dispatcher.
	 */
	public Dispatchable<T> dispatcher() {
		return dispatcher;		
	}
	
	/**
	 * The chosen dispatcher's score.  Note, this is the score that won the
	 * choice contest.
	 * 
	 * @return The score
	 */
	public DispatchScore score() {
		return score;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChosenDispatcher [score=");
		builder.append(score);
		builder.append(", dispatcher=");
		builder.append(dispatcher);
		builder.append("]");
		return builder.toString();
	}
}
