/*
 * Adds a query for a parent's children and a delete of those children to the entity statements.
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.common.stmt.Statement;

public interface JDBCNestedEntityStatements extends JDBCEntityStatements {
    
    Statement deleteChildren();
    Statement children();

}
