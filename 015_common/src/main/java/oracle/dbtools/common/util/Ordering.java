package oracle.dbtools.common.util;

/**
 * The order in which a collection presents its elements.
 */
public enum Ordering {
	/** The order the elements were added in. */
	INSERTION,
	/** Sorted by a comparator, or by natural order when there is none. */
	SORTED,
	/** No particular order. */
	UNSPECIFIED
}
