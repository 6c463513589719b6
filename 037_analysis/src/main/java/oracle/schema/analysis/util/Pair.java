package oracle.schema.analysis.util;

/**
 * Two values kept together, such as a parent member and the names of its children.
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	/**
	 * The fields are final, but the objects they refer to may still change.
	 */
	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
