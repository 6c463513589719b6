package oracle.dbtools.dispatch;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Class to determine the appropriate <code>Dispatchable</code> for a request.
 * 
 * Each configured <code>Dispatchable</code> is asked to score the request;
 * the one with the highest matching score is chosen.
 *
 * @param <T> The request type
 */
public class DispatchableChooser<T> {
	private final Iterable<? extends Dispatchable<T>> dispatchers;
	private final Log log;

	public DispatchableChooser(final Log log, final Iterable<? extends Dispatchable<T>> dispatchers) {
		this.log = log;
		this.dispatchers = dispatchers;
	}

	/**
	 * The first dispatcher with the highest score wins, because ties compare as 0 and do not
	 * replace the current candidate. An empty iterable yields CANNOT_DISPATCH with a null
	 * dispatcher.
	 */
	public ChosenDispatcher<T> choose(T request) {
		// Collected for every matching score but not read afterwards in this method.
		List<DispatchScore> candidates = new ArrayList<>();
		Dispatchable<T> candidate = null;
		DispatchScore score = DispatchScore.CANNOT_DISPATCH;
		ChosenDispatcher<T> chosen = null;
		for (final Dispatchable<T> dispatcher : dispatchers) {
			final DispatchScore weighting = dispatcher.canDispatch(request);
			if (weighting != null && weighting.isMatch()) {
				candidates.add(weighting);
				// The first match always beats CANNOT_DISPATCH, since CannotDispatch reports no
				// match and DispatchScoreBase returns 1 against it.
				if (weighting.compareTo(score) > 0) {
					log.fine("Choosing: " + dispatcher.getClass().getName() + " as current candidate with score: " + weighting);
					candidate = dispatcher;
					score = weighting;
					// BUILT_IN_RESOURCE has priority Integer.MAX_VALUE, so no later score can
					// compare greater and the rest of the loop would change nothing.
					if (isBuiltInResource(score)) {
						/*
						 * Short-circuit - if the score is builtin, scores from 
						 * other Dispatchers aren't relevant.
						 */
						break;
					}
				}
			}
		}
			
		/* Could be null, so need to process as a cannot dispatch result */
		if (candidate == null) {
			chosen = new ChosenDispatcher<T>(DispatchScore.CANNOT_DISPATCH, null);
		} else {
			chosen = new ChosenDispatcher<T>(score, candidate);				
		}						
		
		return chosen;
	}

	private boolean isBuiltInResource(DispatchScore score) {
		if (score instanceof DispatchScoreBase) {
			return ((DispatchScoreBase)score).type() == DispatchableResourceType.BUILT_IN_RESOURCE;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Dispatchables [dispatchers=");
		builder.append(dispatchers);
		builder.append("]");
		return builder.toString();
	}
}
