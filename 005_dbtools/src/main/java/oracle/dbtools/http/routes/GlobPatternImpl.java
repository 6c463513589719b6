/*
 * Glob route pattern over a token sequence; a null or empty sequence is rejected when it is built,
 * and modify passes the tokens to a new builder.
 */
package oracle.dbtools.http.routes;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.TailedIterable;

class GlobPatternImpl extends PathTokenPattern implements GlobPattern {
    GlobPatternImpl(final TailedIterable<PathToken> tokens) {
        super(tokens);
        if(NullOrEmpty.nullOrEmpty(tokens)) {
            throw new IllegalStateException("Empty glob pattern is not allowed");
        }
    }

    @Override
    public Builder modify() {
        return new RoutePatternBuilder(this.tokens());
    }

}
