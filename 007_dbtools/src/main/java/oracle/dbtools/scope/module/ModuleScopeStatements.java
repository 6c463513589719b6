/*
 * SQL for module-scope storage. A scope assignment is not a separate row but the privilege_id
 * column of a module row: assigning sets that column, deleting clears it to null, and the queries
 * read modules whose privilege is set, joined to the privilege name. Each statement is built once
 * per instance and returned by its accessor.
 */
package oracle.dbtools.scope.module;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityStatements;

class ModuleScopeStatements implements JDBCEntityStatements {

    public ModuleScopeStatements() {
    }

    @Override
    public Statement delete() {
        return delete;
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

    @Override
    public Statement update() {
        return update;
    }

    /**
     * Clearing privilege_id leaves the module row in place and only removes the assignment.
     */
    private final Statement delete = StatementBuilder.call().append("update wwv_flow_rt$modules m set m.privilege_id = null where m.id =:id").parameter("id", JDBCKey.class, ParameterAccess.IN)
            .build();

    /**
     * Lists the tenant's assigned scopes. The column aliases are the names that ModuleScopeReader
     * reads.
     */
    private final Statement entities = StatementBuilder.query()
            .append(
                    "select m.id module_id, m.privilege_id privilege_id, m.name module_name, p.name privilege_name, m.security_group_id from wwv_flow_rt$modules m, wwv_flow_rt$privileges p where m.privilege_id is not null and m.privilege_id = p.id and m.security_group_id = :tenant_id")
            .parameter("tenant_id", NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN).build();

    /**
     * Looks a scope up by module id alone. Modules without a privilege are excluded, so they are
     * not found.
     */
    private final Statement entityById = StatementBuilder.query()
            .append(
                    "select m.id module_id, m.privilege_id privilege_id, m.name module_name, p.name privilege_name, m.security_group_id from wwv_flow_rt$modules m, wwv_flow_rt$privileges p where m.privilege_id is not null and m.id = :id and m.privilege_id = p.id")
            .parameter("id", JDBCKey.class, ParameterAccess.IN).build();

    /**
     * Looks up the privilege by name within the tenant and sets it only on a module in that tenant
     * that has no privilege yet. For example, if module "m1" has no privilege and the name is
     * unknown, the row is still updated, ID is returned and privilege_id comes back null. If no
     * module row qualifies, nothing is updated; ModuleScopes treats a null ID as an existing
     * mapping.
     */
    private final Statement insert = StatementBuilder
            .call()
            .append(
                    "begin\nupdate wwv_flow_rt$modules m set m.privilege_id = (select p.id from wwv_flow_rt$privileges p where p.name = :privilege_name and p.security_group_id = :tenant_id) where m.name =:module_name and m.privilege_id is null and m.security_group_id = :tenant_id returning m.id, m.privilege_id into :ID, :privilege_id;\nend;")
            .parameter("tenant_id", NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN).parameter("module_name").parameter("privilege_name").parameter("ID", JDBCKey.class, ParameterAccess.OUT)
            .parameter("privilege_id", NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.OUT)
            .build();

    /**
     * nvl keeps the module's current privilege when the given name is not found in the tenant, so
     * an unknown name leaves the assignment unchanged.
     */
    private final Statement update = StatementBuilder
            .call()
            .append(
                    "update wwv_flow_rt$modules m set m.privilege_id = nvl((select p.id from wwv_flow_rt$privileges p where p.name = :privilege_name and p.security_group_id = :tenant_id),m.privilege_id) where m.id =:id and m.security_group_id = :tenant_id")
            .parameter("id", JDBCKey.class, ParameterAccess.IN).parameter("tenant_id", NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN).parameter("module_name").parameter("privilege_name").build();

}
