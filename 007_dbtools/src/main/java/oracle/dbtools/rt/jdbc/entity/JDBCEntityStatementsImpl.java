/*
 * Builds, once in the constructor, the fixed statements used to delete, insert, update, fetch one,
 * and list rows of the table described by the metadata, and returns them from plain getters. When
 * the metadata names a child entity, it also builds two statements keyed on a "parent_id"
 * parameter: one selects the child rows whose parent column equals it, and one deletes them.
 * Without a child entity, both child statements stay null. All fields are final and are set only
 * in the constructor.
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rt.home.tenants.TenantEntity;

class JDBCEntityStatementsImpl<T extends TenantEntity> implements JDBCNestedEntityStatements {
    
    public JDBCEntityStatementsImpl(JDBCEntityMetaData<T> metadata) {
    
        this.metadata = metadata;
        final JDBCEntityMetaData.Table table = metadata.table();
        this.delete = JDBCEntityStatementBuilder.call().delete(table);
        this.insert = JDBCEntityStatementBuilder.call().insert(table);
        this.update = JDBCEntityStatementBuilder.call().update(table);
        this.entityById = JDBCEntityStatementBuilder.query().entity(table);
        this.entities = JDBCEntityStatementBuilder.query().entities(table);
        
        // The child metadata decides whether the two child statements exist. Callers of children()
        // and deleteChildren() get null when there is no child entity.
        final JDBCEntityMetaData<?> childEntity = metadata.childEntity();
        
        if(childEntity==null) {
            deleteChildren = null;
            children = null;
        } else {
            deleteChildren = deleteChildren(metadata);
            this.children = children(metadata);
        }
        
    }
    
    /**
     * Selects every row of the child table whose parent-link column equals the IN parameter
     * "parent_id", typed like that column, in the child table's default ordering. The caller must
     * bind "parent_id" under exactly this name.
     */
    private Statement children(JDBCEntityMetaData<T> metadata) {
        
        final JDBCEntityMetaData<?> childEntity = metadata.childEntity();
        final JDBCEntityMetaData.Table childTable = childEntity.table();
        final JDBCEntityMetaData.Column parentColumn = metadata.childEntityColumn();
        
        return JDBCEntityStatementBuilder.query()
            .selectFrom(childTable)
            .where(childTable, JDBCEntityStatementBuilder.eq(JDBCEntityStatementBuilder.column(childTable,parentColumn.column()), JDBCEntityStatementBuilder.parameter("parent_id", parentColumn.type(), ParameterAccess.IN)))
            .defaultOrdering(childTable)
            .build();
        
    }

    /**
     * Deletes the same set of child rows that children() selects, with the same "parent_id"
     * parameter name and type, but without ordering.
     */
    private Statement deleteChildren(JDBCEntityMetaData<T> metadata) {
        
        final JDBCEntityMetaData<?> childEntity = metadata.childEntity();
        final JDBCEntityMetaData.Table childTable = childEntity.table();
        final JDBCEntityMetaData.Column parentColumn = metadata.childEntityColumn();
        
        return JDBCEntityStatementBuilder.call().delete()
            .from(childTable)
            .where(childTable, JDBCEntityStatementBuilder.eq(JDBCEntityStatementBuilder.column(childTable,parentColumn.column()), JDBCEntityStatementBuilder.parameter("parent_id", parentColumn.type(), ParameterAccess.IN)))
            .build();
        
    }
    
    /**
     * Null when the metadata has no child entity.
     */
    @Override
    public Statement children() {
        return children;
    }
    
    @Override
    public Statement delete() {
        return delete;
    }

    /**
     * Null when the metadata has no child entity.
     */
    @Override
    public Statement deleteChildren() {
        return deleteChildren;
    }
    
    @Override
    public Statement entities() {
        return entities;
    }
    
    @Override
    public Statement entityById() {
        return entityById;
    }
    
    @Override
    public Statement insert() {
        return insert;
    }
    
    /**
     * Not part of the statements interface. It gives holders of this concrete class the metadata
     * the statements were built from.
     */
    public JDBCEntityMetaData<T> metadata() {
        return metadata;
    }
    
    @Override
    public Statement update() {
        return update;
    }
    
    private final Statement children;
    private final Statement delete;
    private final Statement deleteChildren;
    private final Statement entities;
    private final Statement entityById;
    private final Statement insert;
    private final JDBCEntityMetaData<T> metadata;
    private final Statement update;

}
