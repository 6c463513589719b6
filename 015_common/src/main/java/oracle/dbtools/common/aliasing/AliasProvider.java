package oracle.dbtools.common.aliasing;

/**
 * Assigns aliases to {@link Aliasable} items.
 */
public interface AliasProvider {

	/**
	 * The alias for the item within this provider's context.
	 */
	String getAlias(Aliasable aliasable);
}
