/*
 * A dispatch score for a request matched by a route pattern, carrying the priority, the template
 * name, the pattern and whether the pattern overlaps others. It always reports a match and breaks
 * ties in priority by pattern.
 */
package oracle.dbtools.http.dispatch;

import java.util.Objects;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.routes.RoutePattern;

public class PatternDispatchScore extends PriorityDispatchScore implements HasRoutePattern {

	public PatternDispatchScore(DispatchableResourceType type, int priority, String name, RoutePattern pattern, boolean hasOverlaps) {
		super(type, priority);
		this.name = name;
		this.pattern = pattern;
		this.hasOverlaps = hasOverlaps;
	}

	/**
	 * The superclass ordering decides first. Only on a tie with another pattern score are the
	 * patterns compared, with the operands swapped (other against this), which reverses the
	 * pattern's natural order.
	 */
	@Override
	public int compareTo(DispatchScore o) {
		int diff = super.compareTo(o);
		if (diff == 0 && (o instanceof PatternDispatchScore)) {
			PatternDispatchScore other = (PatternDispatchScore) o;
			diff = other.pattern.compareTo(this.pattern);
		}
		return diff;
	}

	/**
	 * Equal only when the superclass fields agree and the overlap flag, name and pattern also
	 * match; hashCode folds in the same three values.
	 */
	@Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof PatternDispatchScore)) {
            return false;
        }
        PatternDispatchScore other = (PatternDispatchScore) obj;
        return (this.hasOverlaps == other.hasOverlaps) && Objects.equals(this.name, other.name) && Objects.equals(this.pattern, other.pattern);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(this.hasOverlaps, this.name, this.pattern);
        return result;
    }

    public final boolean hasOverlaps() {
		return this.hasOverlaps;
	}

	@Override
	public boolean isMatch() {
		return true;
	}

	public String name() {
		return this.name;
	}

	@Override
	public RoutePattern pattern() {
		return this.pattern;
	}

	/**
	 * Only the pattern is shown; priority, name and overlap flag are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PatternDispatchScore [pattern=");
		builder.append(this.pattern);
		builder.append("]");
		return builder.toString();
	}

	private final boolean hasOverlaps;
	private final String name;
	private final RoutePattern pattern;
}
