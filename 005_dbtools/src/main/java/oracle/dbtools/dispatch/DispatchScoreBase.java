/*
 * Base score that ranks matching dispatch scores by the priority of their resource type, so a
 * chooser can keep the higher-ranked dispatcher.
 */
package oracle.dbtools.dispatch;

public abstract class DispatchScoreBase implements DispatchScore {
	private final DispatchableResourceType type;

	protected DispatchScoreBase(final DispatchableResourceType type) {
		this.type = type;
	}
	
	@Override
	public int compareTo(DispatchScore o) {
		int diff = 0;
		
		// A null or non-matching other score loses to this one (returns 1), while a matching score
		// of another class ties at 0.
		if (o != null && o.isMatch()) {
			if (o instanceof DispatchScoreBase) {
				diff = DispatchableResourceType.compare(type, ((DispatchScoreBase)o).type);
			}			
		} else {
			/* A missing or non-matching score always ranks below this one */
			diff = 1;
		}
		
		return diff;
	}

	public DispatchableResourceType type() {
		return type;
	}
}
