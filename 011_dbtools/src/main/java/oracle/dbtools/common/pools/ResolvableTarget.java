package oracle.dbtools.common.pools;

/**
 * Marker interface for resolvable targets.
 */
public interface ResolvableTarget {

}
