package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.common.stmt.Statement;

/**
 * Statements used to read and write a single kind of tenant entity; each getter returns a
 * statement built once and reused for every call.
 */
public interface JDBCEntityStatements {
    
    /**
     * @return statement for deletion of entity
     */
    Statement delete();

    /**
     * @return statement for all entity
     */
    Statement entities();

    /**
     * @return statement for an entity by id
     */
    Statement entityById();
    
    /**
     * @return statement for inserting an entity
     */
    Statement insert();
    
    /**
     * @return statement for updating an entity
     */
    Statement update();
    
}
