package oracle.dbtools.common.util;

/**
 * Keeps the longest of the strings it is shown.
 */
public class LongestString {

	/**
	 * Shows a string; {@code null} counts as empty.
	 */
	public LongestString string(final String text) {
		// Only a strictly longer string replaces the kept one, so among equal lengths the first
		// shown wins.
		if (text != null && (longest == null || text.length() > longest.length())) {
			longest = text;
		}
		return this;
	}

	@Override
	public String toString() {
		return longest == null ? "" : longest;
	}

	private String longest;
}
