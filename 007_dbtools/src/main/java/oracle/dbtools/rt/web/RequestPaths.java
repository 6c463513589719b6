/*
 * Declares two string accessors, base() and path(), for implementations to supply.
 */
package oracle.dbtools.rt.web;

public interface RequestPaths {
    public String base();

    public String path();
}
