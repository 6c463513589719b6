package oracle.schema.analysis.util;

/**
 * How many values of a column hold a given character at a given position (1-based).
 */
public class CharDistribution {
	public final int position;
	public final String character;
	public final long count;

	/**
	 * Fields are final, so an entry cannot change after construction.
	 */
	public CharDistribution(int position, String character, long count) {
		this.position = position;
		this.character = character;
		this.count = count;
	}
}
