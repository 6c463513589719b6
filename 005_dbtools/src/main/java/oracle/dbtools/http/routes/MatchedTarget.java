package oracle.dbtools.http.routes;

import java.util.Set;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Represents an individual match evaluation.  This object is returned when
 * a {@link RoutePattern} and a natural path (i.e. a URI path) are determined
 * to match.
 *
 * @param <T> type of the matched target
 */
public interface MatchedTarget<T> extends RoutePatternMatch {
    MultiMap<String, String> parameters();
    MultiMap<String, String> parameters(final boolean decoded);
    RoutePattern pattern();

    /**
     * Get the zero-based index of the match.
     * The index corresponds to the route-pattern <em>as it is ordered in the route-pattern table</em>.</br>
     * 
     * For example, consider the following routes:
     * <pre>
     * <code>
     *    GET:       /private
     * 	  GET:       /public/css
     * 	  GET:       /public/css/:filename
     * 	  GET|HEAD:  /public/images/:filetype
     * 	  GET|POST:  /form/:form/:
     * 	  OPTIONS|*: /hidden
     * </code>
     * </pre>
     * 
     * The following matches will have the assigned indexes:
     * <pre>
     * <code>
     * URI             METHOD    Index
     * /private        GET       0
     * /public/css     GET       1
     * /public/css/x   GET       2
     * /public/images  HEAD      3
     * /form/registration  GET     4
     * /form/registration  POST    4
     * /hidden             OPTIONS 5
     * </code>
     * </pre>
     * 
     * @return the index of the matched route pattern, in the same
     * order as the route-pattern table was constructed.
     */
    public int index();
    

    /**
     * The first element of targets() in its iteration order; with several targets, the set's
     * ordering decides which is returned.
     */
    public default T target() {
    	return Iterables.first(targets());
    }  
    /**
     * All targets bound to the matched pattern; target() picks one of these.
     */
    Set<T> targets();
}
