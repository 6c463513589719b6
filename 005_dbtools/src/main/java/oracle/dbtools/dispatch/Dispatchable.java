package oracle.dbtools.dispatch;

/**
 * A dispatcher needs to have a descriptive metric for
 * finding the correct implementation to process.  To avoid
 * hard-coded priorities, we define all dispatchables to
 * formulate their own implementation specific scoring.
 * 
 * @see DispatchScore
 *
 * @param <T> The request type
 */
public interface Dispatchable<T> {
	/**
	 * Returns a score for the request; a null or non-matching score means this dispatcher cannot
	 * handle it.
	 */
	public DispatchScore canDispatch(T request);
}
