/*
 * Route pattern that gathers its parameter names once, in the constructor, from its PARAMETER
 * tokens; names held in compound parameter tokens are not collected. modify copies the tokens into
 * a fresh builder.
 */
package oracle.dbtools.http.routes;

import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.TailedIterable;

/**
 * Default implementation of {@link NamedPattern}
 */
class NamedPatternImpl extends PathTokenPattern implements NamedPattern {
	private final Set<String> parameters;

	NamedPatternImpl(final TailedIterable<PathToken> value) {
		super(value);
		final ImmutableSet.Builder<String> parameters = Immutables.sets().builder();		
		// A name that appears in two segments is kept once, since the result is a set.
		for(final PathToken token : value) {
			if(token.type().equals(PathToken.Type.PARAMETER)) {
				parameters.add(token.name());
			}
		}
		this.parameters = parameters.build();
	}

	public RoutePatternBuilder modify() {		
		final RoutePatternBuilder modified = new RoutePatternBuilder();
		modified.add(this.tokens());
		return modified;
	}

	@Override
	public Set<String> parameters() {
		return this.parameters;
	}
}
