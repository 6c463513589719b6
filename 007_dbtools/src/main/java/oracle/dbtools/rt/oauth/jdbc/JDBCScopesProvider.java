/*
 * Reads and writes OAuth scopes kept in the wwv_flow_rt$privileges table on top of the generic
 * JDBC entity base class. It also keeps two linked tables in step: role links in
 * wwv_flow_rt$privilege_groups and module links in wwv_flow_rt$modules. The base class calls the
 * inserted, retrieved, updated and deleted hooks around its own row work. The hooks load roles and
 * modules onto a scope when it is read; on writes they clear the links, write them again and drop
 * the affected entries from the principal's metadata cache. Every link statement runs in the
 * caller's transaction, keyed by tenant id and scope id through JDBCIdentifiers.
 */
package oracle.dbtools.rt.oauth.jdbc;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceLocatorException;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityProviderBase;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityStatementBuilder;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.scope.Scope;
import oracle.dbtools.rt.oauth.scope.ScopesProvider;
import oracle.dbtools.rt.resource.templates.cache.MetadataCache;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;
import oracle.dbtools.rt.resource.templates.jdbc.JDBCResourceModulesProvider;

/**
 * {@link ScopesProvider} service implementation that uses JDBC to read and write scopes.
 */
@Service(priority = 1)
public class JDBCScopesProvider extends JDBCEntityProviderBase<Scope> implements ScopesProvider {

    /**
     * Hands META_DATA to the base class, so the generic entity operations map the scope table and
     * its name, label and description columns.
     */
    public JDBCScopesProvider() {

        super(META_DATA);

    }

    /**
     * Runs the prepared byScopeName select with the name bound to the "name" parameter. The txn
     * argument is not passed on, and a ConnectionPoolException is answered with null instead of
     * being rethrown.
     */
    @Override
    public Scope byScopeName(Transaction txn, final CompoundPrincipal principal, String name) {

        Scope entity;
        try {
            entity = entity(principal, byScopeName, name, "name");
        } catch (ConnectionPoolException e) {
            return null;
        }
        return entity;

    }

    /**
     * Takes the scopes loaded by the base class and has TenantIdentifiers.removeInternal filter
     * out internal ones before they reach the caller.
     */
    @Override
    public Iterable<Scope>  scopes(Transaction txn, final CompoundPrincipal principal) {

        return TenantIdentifiers.removeInternal(entities(txn, principal));

    }

    /**
     * After the scope row is deleted, modules of the tenant that pointed at it get a null
     * privilege_id, then the cached privilege entry for the id is dropped. Rows in
     * privilege_groups are not touched by this hook.
     */
    @Override
    protected void deleted(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {

        resetModuleScopes(txn, principal, id);
        invalidate(principal, id);

    }

    /**
     * Writes the role links, then the module links, for the new scope id, and only then defers to
     * the base class.
     */
    @Override
    protected Scope inserted(Transaction txn, CompoundPrincipal principal, Scope scope) {

        updateScopeRoles(txn, principal, scope);
        updateModuleScopes(txn, principal, scope);

        return super.inserted(txn, principal, scope);

    }

    /**
     * Fills the loaded scope with its roles and then its modules, one query each, before the base
     * class finishes the retrieval.
     */
    @Override
    protected Scope retrieved(Transaction txn, CompoundPrincipal principal, Scope existing) {

        scopeRoles(txn, principal, existing);
        scopeModules(txn, principal, existing);

        return super.retrieved(txn, principal, existing);

    }

    /**
     * Replaces the links wholesale rather than diffing them: all role rows for the scope are
     * deleted and the current set is inserted, and every module is detached before the listed ones
     * are attached. A module dropped from the scope therefore ends with a null privilege_id. The
     * privilege cache entry is invalidated last.
     */
    @Override
    protected Scope updated(Transaction txn, CompoundPrincipal principal, Scope scope) {

        resetScopeRoles(txn, principal, scope.id());
        updateScopeRoles(txn, principal, scope);
        resetModuleScopes(txn, principal, scope.id());
        updateModuleScopes(txn, principal, scope);
        invalidate(principal, scope.id());

        return super.updated(txn, principal, scope);

    }

    /**
     * Selects from the scope table with an equality filter on the name column, bound as an IN
     * string parameter. It is built once into the byScopeName field.
     */
    private Statement byScopeName(JDBCEntityMetaData<Scope> metadata) {

        JDBCEntityMetaData.Table table = metadata.table();

        return JDBCEntityStatementBuilder.query()
                .selectFrom(table)
                .where(table, JDBCEntityStatementBuilder.eq(JDBCEntityStatementBuilder.column(table, "name"),
                        JDBCEntityStatementBuilder.parameter("name", String.class, ParameterAccess.IN)))
                .build();

    }

    /**
     * Drops the given modules from the principal's metadata cache only if that cache exists. A
     * missing MetadataCaches service is logged at finest level and otherwise ignored, so the
     * database write still stands.
     */
    private void invalidate(final CompoundPrincipal principal, final Iterable<String> modules) {

        try {

            final MetadataCaches caches = ServiceLocator.acquire(MetadataCaches.class);
            final MetadataCache cache = caches.getIfPresent(principal);

            if (cache != null) {
                cache.invalidateModules(modules);
            }

        } catch (ServiceLocatorException e) {

            LOG.finest(e);

        }

    }

    /**
     * Same lookup as the module variant, but drops the cached privilege entry for this scope id.
     */
    private void invalidate(final CompoundPrincipal principal, final TenantIdentifier id) {

        try {

            final MetadataCaches caches = ServiceLocator.acquire(MetadataCaches.class);
            final MetadataCache cache = caches.getIfPresent(principal);

            if (cache != null) {
                cache.invalidatePrivilege(id);
            }

        } catch (ServiceLocatorException e) {

            LOG.finest(e);

        }

    }

    /**
     * Clears privilege_id on every tenant module linked to this scope. An SQLException is rethrown
     * wrapped as JDBCException, and the call is closed in finally whether or not it ran.
     */
    private void resetModuleScopes(Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id) {

        JDBCCall resetModuleScope = null;

        try {

            resetModuleScope = jdbc().call(txn, RESET_MODULE_SCOPE_STMT);
            Map<String,Object> parameters = new HashMap<>();

            JDBCIdentifiers.bind(parameters, principal, id);
            resetModuleScope.bind(parameters);
            resetModuleScope.execute();

        } catch (SQLException e) {

            throw JDBCException.wrap(e);

        } finally {

            Closeables.close(resetModuleScope);

        }

    }

    /**
     * Deletes every privilege_groups row for this scope in the tenant, ahead of the rows being
     * inserted again.
     */
    private void resetScopeRoles(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id) {

        JDBCCall resetModuleScope = null;

        try {

            resetModuleScope = jdbc().call(txn, RESET_SCOPE_ROLE_STMT);
            Map<String, Object> parameters = new HashMap<>();

            JDBCIdentifiers.bind(parameters, principal, id);
            resetModuleScope.bind(parameters);
            resetModuleScope.execute();

        } catch (SQLException e) {

            throw JDBCException.wrap(e);

        } finally {

            Closeables.close(resetModuleScope);

        }

    }

    /**
     * Adds each linked module name to the scope in name order. Index 1 reads the one column the
     * query selects, and the iterator is closed in finally even if reading fails.
     */
    private void scopeModules(final Transaction txn, final CompoundPrincipal principal, final Scope existing) {

        Iterator<ResultRow> matches = null;

        try {

            Map<String, Object> parameters = new HashMap<>();

            JDBCIdentifiers.bind(parameters, principal, existing.id());
            matches = query(txn, GET_SCOPE_MODULES_STMT, parameters);

            while (matches.hasNext()) {

                ResultRow row = matches.next();
                existing.module(row.get(1, String.class));

            }

        } finally {

            Closeables.close(matches);

        }

    }

    /**
     * Matches rows whose security_group_id is the tenant's or the literal 10. The database turns
     * each stored group id into a group name, which is added as a required role.
     */
    private void scopeRoles(final Transaction txn, final CompoundPrincipal principal, final Scope existing) {

        Iterator<ResultRow> matches = null;

        try {

            Map<String,Object> parameters = new HashMap<>();

            JDBCIdentifiers.bind(parameters, principal, existing.id());
            matches = query(txn, GET_SCOPE_ROLES_STMT, parameters);

            while (matches.hasNext()) {

                ResultRow row = matches.next();
                existing.requiredRole(row.get(1, String.class));

            }

        } finally {

            Closeables.close(matches);

        }

    }

    /**
     * When the scope lists no modules (null or empty), no statement is created and nothing is
     * invalidated. Otherwise one update per module name is batched, with a fresh parameter map
     * each time. A name with no module in the tenant updates no row. Only after the batch runs are
     * those modules dropped from the cache.
     */
    private void updateModuleScopes(final Transaction txn, final CompoundPrincipal principal, final Scope scope) {

        JDBCCall updateModuleScope = null;

        try {

            Iterable<String> modules = scope.modules();

            if (!NullOrEmpty.nullOrEmpty(modules)) {

                updateModuleScope = jdbc().call(txn, UPDATE_MODULE_SCOPE_STMT);

                for (String module : modules) {

                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("name", module);
                    JDBCIdentifiers.bind(parameters, principal, scope.id());
                    updateModuleScope.bind(parameters);
                    updateModuleScope.batch();

                }

                updateModuleScope.execute();
                invalidate(principal, modules);

            }

        } catch (SQLException e) {

            throw JDBCException.wrap(e);

        } finally {

            Closeables.close(updateModuleScope);

        }

    }

    /**
     * Copying the roles into a LinkedHashSet drops duplicates but keeps their order: roles [admin,
     * dev, admin] give two batched inserts, admin then dev. created_by is the upper-cased
     * principal name, left unbound when that is null. All rows share one timestamp, and created_by
     * and created_on also fill updated_by and updated_on. The map is reused across the loop, and
     * only group_name changes between rows.
     */
    private void updateScopeRoles(final Transaction txn, final CompoundPrincipal principal, final Scope scope) {

        JDBCCall insertScopeRole = null;

        try {

            Set<String> roles = new LinkedHashSet<String>();
            Iterables.add(roles, scope.requiredRoles());

            if (!NullOrEmpty.nullOrEmpty(roles)) {

                insertScopeRole = jdbc().insert(txn, INSERT_SCOPE_ROLE_STMT);
                String creator = Text.upper(principal.getName());
                Timestamp now = new Timestamp(System.currentTimeMillis());
                Map<String, Object> parameters = new HashMap<>();

                if (creator != null) {
                    parameters.put("created_by", creator);
                }

                parameters.put("created_on", now);
                JDBCIdentifiers.bind(parameters, principal, scope.id(), "scope_id");

                for (String role : roles) {

                    parameters.put("group_name", role);
                    insertScopeRole.bind(parameters);
                    insertScopeRole.batch();

                }

                insertScopeRole.execute();

            }

        } catch (SQLException e) {

            throw JDBCException.wrap(e);

        } finally {

            Closeables.close(insertScopeRole);

        }

    }

    private static final String GET_SCOPE_MODULES =
        "select m.name from wwv_flow_rt$modules m where m.security_group_id = :tenant_id and m.privilege_id = :id order by m.name";

    /**
     * The SQL reads the :tenant_id and :id key parameters that JDBCIdentifiers.bind fills in
     * scopeModules.
     */
    private static final Statement GET_SCOPE_MODULES_STMT =
            JDBCIdentifiers.keyParameter(StatementBuilder.query().append(GET_SCOPE_MODULES)).build();

    private static final String GET_SCOPE_ROLES =
        "select wwv_flow_listener.get_workspace_user_group_name(pg.security_group_id, pg.user_group_id) from wwv_flow_rt$privilege_groups pg where security_group_id in (:tenant_id, 10) and privilege_id = :id";

    private static final Statement GET_SCOPE_ROLES_STMT =
            JDBCIdentifiers.keyParameter(StatementBuilder.query().append(GET_SCOPE_ROLES)).build();

    private static final String INSERT_SCOPE_ROLE =
        "insert into wwv_flow_rt$privilege_groups (privilege_id,user_group_id,security_group_id,created_by,created_on,updated_by,updated_on) values(:scope_id,wwv_flow_listener.get_workspace_user_group_id(:tenant_id,:group_name),:tenant_id,:created_by,:created_on,:created_by,:created_on)";

    /**
     * The id key is named scope_id here, matching the name given to JDBCIdentifiers.bind in
     * updateScopeRoles. created_on is declared as a Timestamp.
     */
    private static final Statement INSERT_SCOPE_ROLE_STMT = JDBCIdentifiers
        .keyParameter(StatementBuilder.call().append(INSERT_SCOPE_ROLE), "scope_id")
        .parameter("created_by")
        .parameter("created_on", Timestamp.class)
        .parameter("group_name")
        .build();

    private static final Log LOG = Log.get(JDBCResourceModulesProvider.class);

    /**
     * Maps scopes to wwv_flow_rt$privileges with alias s. name is a natural key within a tenant,
     * and the label column surfaces as the title property.
     */
    private static final JDBCEntityMetaData<Scope> META_DATA =
            JDBCEntityMetaData.builder(Scope.class, "wwv_flow_rt$privileges", "s", TenantEntityAccess.READ_INTERNAL)
                              .column("name", String.class, JDBCEntityMetaData.NaturalKeyScope.TENANT)
                              .column("label", String.class, "title")
                              .column("description")
                              .build();

    /**
     * Detaches modules from a scope by nulling the link; the module rows themselves remain.
     */
    private static final String RESET_MODULE_SCOPE =
            "update wwv_flow_rt$modules m set m.privilege_id = null where m.security_group_id = :tenant_id and m.privilege_id = :id";

    private static final Statement RESET_MODULE_SCOPE_STMT =
        JDBCIdentifiers.keyParameter(StatementBuilder.call().append(RESET_MODULE_SCOPE)).build();

    private static final String RESET_SCOPE_ROLE =
        "delete from wwv_flow_rt$privilege_groups pg where pg.security_group_id = :tenant_id and pg.privilege_id = :id";

    private static final Statement RESET_SCOPE_ROLE_STMT =
        JDBCIdentifiers.keyParameter(StatementBuilder.call().append(RESET_SCOPE_ROLE)).build();

    /**
     * Finds a module by name within the tenant and points it at the scope id.
     */
    private static final String UPDATE_MODULE_SCOPE =
        "update wwv_flow_rt$modules m set m.privilege_id = :id where m.security_group_id = :tenant_id and m.name = :name";

    private static final Statement UPDATE_MODULE_SCOPE_STMT =
        JDBCIdentifiers.keyParameter(StatementBuilder.call().append(UPDATE_MODULE_SCOPE)).parameter("name").build();

    /**
     * Initialised per instance from the static META_DATA, which is already set by the time any
     * instance is built.
     */
    private final Statement byScopeName = byScopeName(META_DATA);

}
