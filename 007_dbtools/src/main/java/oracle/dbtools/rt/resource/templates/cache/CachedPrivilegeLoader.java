/*
 * Fills a Guava cache with privileges on a miss. For a privilege id it runs one query inside a
 * transaction opened for the listener principal derived from the bound principal. It then reads
 * the privilege's name and the nested cursor of role group names, and wraps them in a
 * CachedPrivilege that shares this loader's role mappers. The loader is bound to a single
 * principal at construction, so every key it loads is resolved for that principal's tenant. The
 * result iterator and the transaction are closed in the finally block whether the load succeeds or
 * throws.
 */
package oracle.dbtools.rt.resource.templates.cache;

import com.google.common.cache.CacheLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

class CachedPrivilegeLoader
        extends
        CacheLoader<TenantIdentifier, CachedPrivilege> {

    CachedPrivilegeLoader(JDBCCallProvider jdbc,
            CompoundPrincipal principal,
            RoleMappers roleMappers) {
        this.jdbc = jdbc;
        this.principal = principal;
        this.roleMappers = roleMappers;
    }

    /**
     * Throws IllegalArgumentException when the principal carries no tenant or when no row matches
     * the id. Guava does not cache a failed load, so the next lookup of the same key queries
     * again.
     */
    @Override
    public CachedPrivilege load(TenantIdentifier privilegeId)
            throws Exception {
        Transaction txn = null;
        JDBCQuery call = null;
        Iterator<ResultRow> results = null;
        CompoundPrincipal apexListener = ApexListenerJDBCPrincipal
                .apexListener(principal);
        try {
            TenantPrincipal tenant = TenantPrincipal
                    .tenant(principal);
            if (!TenantPrincipal.hasTenant(tenant)) {
                throw new IllegalArgumentException();
            }
            // The transaction runs as the listener principal, while the bind values below come
            // from the caller principal and the key.
            txn = jdbc.transaction(apexListener);
            Map<String, Object> parameters = new HashMap<>();
            // Fills the bind map from the principal and the privilege id; the statement expects
            // the :tenant_id and :id parameters.
            JDBCIdentifiers.bind(parameters, principal,
                    privilegeId);
            call = jdbc.query(txn, CACHE_PRIVILEGE_STMT, false);
            call.bind(parameters);
            results = call.execute();
            if (!results.hasNext()) {
                throw new IllegalArgumentException();
            }
            ResultRow row = results.next();
            String name = row.get("name",
                    String.class);
            // A TreeSet sorts the role names and drops duplicates. For example, rows "b", "a", "b"
            // give the roles [a, b], checked in that order.
            Set<String> allRoles = new TreeSet<>();
            ResultRowIterator roles = row.get("role_names",
                    ResultRowIterator.class);
            while (roles.hasNext()) {
                ResultRow nestedRow = roles.next();
                // Index 1 is the nested cursor's only column, the group name.
                String role = nestedRow.get(1,
                        String.class);
                allRoles.add(role);
            }
            CachedPrivilege privilege = new CachedPrivilege(
                    roleMappers, name, allRoles);
            return privilege;
        } finally {
            Closeables.close(results, txn);
        }
    }

    /**
     * Selects the privilege with the given id whose security group is either the tenant's or 10.
     * Its roles come back as a nested cursor named role_names.
     */
    private static final String CACHE_PRIVILEGE = "select p.id, p.security_group_id, p.name, cursor(select r.group_name from wwv_flow_rt$idm_privs r where p.id = r.privilege_id ) role_names  from wwv_flow_rt$privileges p\n"
            + "where p.security_group_id in (:tenant_id,10) and p.id = :id\n";
    /**
     * Built once and shared by every load.
     */
    private static final Statement CACHE_PRIVILEGE_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.query().append(
                    CACHE_PRIVILEGE)).build();

    private final JDBCCallProvider jdbc;
    private final CompoundPrincipal principal;
    private final RoleMappers roleMappers;

}
