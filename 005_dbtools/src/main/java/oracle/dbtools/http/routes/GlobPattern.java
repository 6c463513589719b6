/*
 * Marker type for glob route patterns; it adds no members.
 */
package oracle.dbtools.http.routes;

public interface GlobPattern extends RoutePattern {

}
