package oracle.dbtools.http.dispatch;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * A dispatch score made by matching a {@link RoutePattern}.
 */
public interface HasRoutePattern {
	/**
	 * The pattern that matched the request and produced the score.
	 */
	RoutePattern pattern();
}
