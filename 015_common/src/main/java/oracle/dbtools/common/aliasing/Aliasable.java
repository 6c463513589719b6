package oracle.dbtools.common.aliasing;

/**
 * Something with a name that may be given an alias.
 */
public interface Aliasable {

	/**
	 * The item's own name; the alias asked for comes from aliasing().
	 */
	String name();

	/**
	 * The alias asked for, or {@code null} to have one generated.
	 */
	String aliasing();

	/**
	 * The text of this item with the aliases the context assigns.
	 */
	String toString(AliasProvider context);
}
