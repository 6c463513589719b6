/*
 * Ranks dispatch scores first by the base comparison, then by priority when both are of this
 * class; equality and hashing use only priority and type.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.DispatchableResourceType;

/**
 * A matching score ranked by resource type, then by priority (higher wins).
 */
public class PriorityDispatchScore extends DispatchScoreBase {

	public PriorityDispatchScore(DispatchableResourceType type, int priority) {
		super(type);
		this.priority = priority;
	}

	@Override
	public int compareTo(DispatchScore o) {
		int diff = super.compareTo(o);
		// Priority breaks ties only between two scores of this kind, and against any other score
		// the base result stands; for example, priorities 5 and 2 of one type give a positive
		// result.
		if (diff == 0 && o instanceof PriorityDispatchScore) {
			diff = Integer.compare(priority, ((PriorityDispatchScore) o).priority);
		}
		return diff;
	}

	@Override
	public boolean isMatch() {
		return true;
	}

	public int priority() {
		return priority;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PriorityDispatchScore && ((PriorityDispatchScore) obj).priority == priority
				&& ((PriorityDispatchScore) obj).type() == type();
	}

	@Override
	public int hashCode() {
		return 31 * priority + (type() == null ? 0 : type().hashCode());
	}

	@Override
	public String toString() {
		return "PriorityDispatchScore [type=" + type() + ", priority=" + priority + "]";
	}

	private final int priority;
}
