package oracle.dbtools.common.pools;

/**
 * The target a URL prefix resolved to.
 */
public final class ResolvedTarget {

	/**
	 * Package-private, so code outside this package gets an instance through
	 * DataSourceTarget.resolved.
	 */
	ResolvedTarget(String prefix, DataSourceTarget target) {
		this.prefix = prefix;
		this.target = target;
	}

	/**
	 * The part of the URL that named the target.
	 */
	public String prefix() {
		return prefix;
	}

	public DataSourceTarget target() {
		return target;
	}

	private final String prefix;

	private final DataSourceTarget target;
}
