/*
 * Extends the generic entity provider with loading of a parent's child entities and with a switch
 * that decides whether children are deleted when a parent is updated. children binds the tenant
 * and the parent's entity number as "parent_id", runs the child-select statement from stmts(),
 * maps each row with the child metadata's reader, and passes each non-null child through the
 * retrievedChild hook. It works only when stmts() returns a JDBCNestedEntityStatements built with
 * a child entity.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.rt.home.NestedEntityStorage;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public class JDBCNestedEntityProviderBase<T extends TenantEntity,C extends TenantEntity> 
extends JDBCEntityProviderBase<T> 
implements NestedEntityStorage<T,C> {

    protected JDBCNestedEntityProviderBase(JDBCEntityMetaData<T> metadata, boolean deleteChildrenOnUpdate) {
        super(metadata);
        
        this.metadata = metadata;
        this.deleteChildrenOnUpdate = deleteChildrenOnUpdate;
        
    }
    
    @Override
    public Iterable<C> children(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id) {
        
        // Unchecked cast: the child metadata is assumed to describe entities of type C.
        final JDBCEntityMetaData<C> metadata = (JDBCEntityMetaData<C>)this.metadata.childEntity();
        
        final Map<String,Object> parameters = new HashMap<>();
        creator(parameters,principal);
        
        final ArrayList<C> results = new ArrayList<C>();
        try {
            
            // "parent_id" must match the parameter name used by the child-select statement.
            JDBCIdentifiers.bind(parameters, principal, id, "parent_id");
            
            Iterator<ResultRow> matches = null;
            try {
                
                // The cast requires stmts() to be the nested statements type, and children() there
                // is null when the metadata has no child entity.
                matches = query(txn, ((JDBCNestedEntityStatements)stmts()).children(), parameters);
            
                final Iterator<C> entities = Iterators.transform(matches, metadata.reader());
                while(entities.hasNext()) {
                    final C child = entities.next();
                    // Rows that the reader maps to null, and children that the hook maps to null,
                    // are left out of the result.
                    if(child!=null) {
                        final C retrieved = retrievedChild(txn,principal,child);
                        if(retrieved!=null) {
                            results.add(retrieved);
                        }
                    }
                }
                
            } finally {
                // Closes the result iterator whether the loop ends normally or by exception. A
                // null iterator is passed when the query itself threw.
                Closeables.close(matches);
            }
            
        } catch (ConnectionPoolException e) {
            // A connection pool failure yields null, not an empty list, so callers must tell the
            // two apart.
            return null;
        }
        
        return results;
        
    }

    /**
     * When the flag is false, the inherited child deletion is skipped entirely.
     */
    @Override
    protected void deleteChildren(final Transaction txn, final CompoundPrincipal principal, final T instance) {
        if(deleteChildrenOnUpdate) {
            super.deleteChildren(txn, principal, instance);
        }
    }

    /**
     * Extension point for subclasses to enrich or reject each child. The default returns the child
     * unchanged, and returning null drops it.
     */
    protected C retrievedChild(Transaction txn, CompoundPrincipal principal, C child) {
        return child;
    }

    private final JDBCEntityMetaData<T> metadata;
    private final boolean deleteChildrenOnUpdate;
    
}
