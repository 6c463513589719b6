/*
 * Comparable wrapper for segment text, used as the PathNode tree key. A literal token uses its
 * string form. Parameter, compound parameter and glob tokens use PathTokenPattern's canonical
 * expansion, and any other type, such as a separator, is rejected. Ordering compares the string
 * forms.
 */
package oracle.dbtools.http.routes;

import oracle.dbtools.common.util.CharSequenceMixin;

class PathSegment extends CharSequenceMixin implements Comparable<PathSegment> {
    private static final long serialVersionUID = -3002884812913970469L;

    private PathSegment(final String value) {
        super(value);
    }

    @Override
    public int compareTo(final PathSegment o) {
        return super.toString().compareTo(o.toString());
    }

    static PathSegment from(final PathToken token) {
        switch(token.type()) {
        	case LITERAL:
            	return new PathSegment(token.toString());
        	case COMPOUND_PARAMETER:
        	case PARAMETER:        	
        	case GLOB:
                return new PathSegment(PathTokenPattern.canonicalExpansion(token));
        	default:
        		throw new IllegalArgumentException(token.toString());
        }
    }
}
