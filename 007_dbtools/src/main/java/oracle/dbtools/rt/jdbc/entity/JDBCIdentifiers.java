/*
 * Static helpers that move tenant-scoped identifiers in and out of JDBC statement parameters,
 * parameter declarations, and result columns. The tenant number comes from the caller's principal,
 * from an existing identifier, or from a column, and the entity number comes from a column or a
 * generated key. Every builder goes through id(Number, Number), which returns null when either
 * part is missing, so each valueOf and generatedId can return null. bind writes "tenant_id" and,
 * optionally, the entity number into a parameter map, matching the names keyParameter declares on
 * a builder. verify enforces that the identifier belongs to the caller's tenant.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.util.Map;

import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.WebException;

public abstract class JDBCIdentifiers {
    
    private JDBCIdentifiers() {
        // cannot instantiate
    }

    /**
     * Always writes the tenant number under "tenant_id", taken from the principal's tenant.
     */
    public static void bind(Map<String,Object> params, CompoundPrincipal principal) {
        
        final Number tenantId = tenantId(principal);
        params.put(TENANT_ID_PARAM, tenantId);
        
    }

    public static void bind(Map<String, Object> params, CompoundPrincipal principal, TenantIdentifier id) {
        bind(params,principal,id,ENTITY_ID_PARAM);
    }
    
    /**
     * The entity number is bound only when id is non-null, but the tenant number is bound in every
     * case. The nested provider passes "parent_id" as the column name so the map fits the child
     * statements.
     */
    public static void bind(Map<String, Object> params, CompoundPrincipal principal,
        TenantIdentifier id, String entityIdColumn) {
        
        if(id!=null) {
            params.put(entityIdColumn, entityId(id));
        }
        bind(params,principal);
        
    }

    public static int compare(JDBCIdentifier jdbcIdentifier, TenantIdentifier o) {
        return 0;
    }

    /**
     * The tenant comes from the principal, and the entity from the generated "ID" column converted
     * to Number. If either is absent, the result is null.
     */
    public static TenantIdentifier generatedId(final CompoundPrincipal principal, final Map<String, Object> generatedColumns) {

        final Number tenantId = tenantId(principal);
        final Number entityId = PrimitiveTypes.valueOf(generatedColumns.get(ID_COLUMN), Number.class);
        return id(tenantId, entityId);
        
    }

    public static StatementBuilder keyParameter(StatementBuilder builder) {
        return keyParameter(builder,ENTITY_ID_PARAM,NO_OTHER_KEYS);
    }
    
    /**
     * Declares "tenant_id" first, then the entity parameter unless its name is null, then any
     * extra keys in the order given, all typed as JDBCKey.
     */
    public static StatementBuilder keyParameter(StatementBuilder builder, String entityIdName, String ... otherKeyParameters) {
        
        builder.parameter(TENANT_ID_PARAM, JDBCKey.class);
        
        if(entityIdName!=null) {
            builder.parameter(entityIdName, JDBCKey.class);
        }
        
        for(String keyParameter : otherKeyParameters) {
            builder.parameter(keyParameter, JDBCKey.class);
        }
        
        return builder;
        
    }

    public static TenantIdentifier parseId(final String text) {
        return TenantIdentifier.parseId(text);
    }
    
    /**
     * Declares only "tenant_id", by passing a null entity name.
     */
    public static StatementBuilder tenantKeyParameter(StatementBuilder builder) {
        return keyParameter(builder,null,NO_OTHER_KEYS);
    }

    public static TenantPrincipal tenantPrincipal(final String tenantName, final TenantIdentifier id) {
        return new JDBCTenantPrincipal(tenantName, JDBCIdentifier.tenantId(id));
    }

    /**
     * Consumes two columns from the iterator, tenant first and then entity, so the iterator must
     * sit on the tenant column.
     */
    public static TenantIdentifier valueOf(final ColumnIterator columns) {
        
        final Number tenantId = columns.next(Number.class);
        final Number entityId = columns.next(Number.class);
        
        return id(tenantId,entityId);
        
    }

    /**
     * Consumes only one column, the entity number, and takes the tenant from the principal.
     */
    public static TenantIdentifier valueOf(final ColumnIterator columns, CompoundPrincipal principal) {
        
        final Number tenantId = tenantId(principal);
        final Number entityId = columns.next(Number.class);
        
        return id(tenantId,entityId);

    }
    
    /**
     * Takes the tenant from an existing identifier, so the new identifier shares its tenant, and
     * consumes one entity column.
     */
    public static TenantIdentifier valueOf(final ColumnIterator columns, TenantIdentifier id) {
        
        final Number tenantId = id(id);
        final Number entityId = columns.next(Number.class);
        
        return id(tenantId,entityId);

    }

    /**
     * Expects the entity column right after the tenant column. For example, offset 3 reads the
     * tenant at 3 and the entity at 4.
     */
    public static TenantIdentifier valueOf(final ResultRow row, final int offset) {
        return valueOf(row,offset,offset+1);
    }
    
    public static TenantIdentifier valueOf(final ResultRow row, final int tenantIdOffset, final int entityIdOffset) {
        
        final Number tenantId = row.get(tenantIdOffset,Number.class);
        final Number entityId = row.get(entityIdOffset,Number.class);
        
        return id(tenantId,entityId);
        
    }
    
    public static TenantIdentifier valueOf(final ResultRow row, final String tenantIdColumn, final String entityIdColumn) {
        
        final Number tenantId = row.get(tenantIdColumn,Number.class);
        final Number entityId = row.get(entityIdColumn,Number.class);
        
        return id(tenantId,entityId);
        
    }
    
    /**
     * For example, with a principal tenant of 5 and an identifier tenant of 7, a write always ends
     * in not-found, while a read passes only when TenantIdentifiers.isInternal(id) is true. Equal
     * tenants pass in both modes.
     */
    public static void verify(final CompoundPrincipal principal, final TenantIdentifier id, final boolean write) {
    
        final Number expectedTenantId = tenantId(principal);
        final Number actualTenantId = id(id);
        
        if(write) {
            // writing to an entity, tenant must match, 404 if not.
            if(!expectedTenantId.equals(actualTenantId)) {
                throw WebException.notFound();
            }
        } else { 
            // reading from an entity, tenant must either match or id must be internal
            // 404 if the entity is not internal.
            if(!expectedTenantId.equals(actualTenantId) && !TenantIdentifiers.isInternal(id)) {
                throw WebException.notFound();
            }
        }
        
    
    }
    
    public static Number entityId(TenantIdentifier id) {
        return JDBCIdentifier.entityId(id);
    }

    /**
     * Null-in, null-out: a missing tenant or entity number gives no identifier instead of a
     * partial one.
     */
    static TenantIdentifier id(Number tenantId, Number entityId) {
        
        if(tenantId==null||entityId==null) {
            return null;
        }
        
        return JDBCIdentifier.id(tenantId,entityId);
        
    }
    
    /**
     * Returns the identifier's tenant number, not its entity number, or null for a null
     * identifier.
     */
    public static Number id(TenantIdentifier id) {
        return JDBCIdentifier.tenantId(id);
    }

    static Number parseNumber(String text) {
        return NumericIdentifiers.valueOf(text);
    }

    private static Number tenantId(CompoundPrincipal principal) {
        final TenantPrincipal tenant = TenantPrincipal.tenant(principal);
        return TenantPrincipal.id(tenant);
    }

    /**
     * An empty varargs value, so keyParameter adds nothing after the tenant and entity parameters.
     */
    private static final String[] NO_OTHER_KEYS = new String[] {};

    public static final String ENTITY_ID_PARAM = "id";
    public static final String ID_COLUMN = "ID";
    public static final String TENANT_ID_PARAM = "tenant_id";

}
