package oracle.dbtools.http.routes;

import oracle.dbtools.common.util.TailedIterable;

/**
 * Internal implementation of a {@link RoutePattern}
 * in which all path segments represent fixed-literals. 
 */
class LiteralPatternImpl extends PathTokenPattern implements RoutePattern {
	/**
	 * No validation here: any token sequence is accepted, unlike GlobPatternImpl.
	 */
	LiteralPatternImpl(final TailedIterable<PathToken> value) {
		super(value);
	}

	@Override
	public Builder modify() {
		return new RoutePatternBuilder(this.tokens());
	}	
}
