package oracle.dbtools.jdbc.pools;

import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

/**
 * The resource modules of a database pool.
 */
public interface JDBCPoolModules {

    /** The pool's module definitions. */
    XMLResourceModuleSet metadata();
}
