/*
 * Maps one row from the module-scope queries to a ModuleScope, using the column aliases defined in
 * ModuleScopeStatements.
 */
package oracle.dbtools.scope.module;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;

class ModuleScopeReader implements JDBCEntityMetaData.JDBCEntityReader<ModuleScope> {

    @Override
    public ModuleScope apply(final ResultRow row) {
        final String moduleName = row.get("module_name", String.class);
        // The privilege's name is what the entity exposes as its scope name.
        final String scopeName = row.get("privilege_name", String.class);
        // The identifier combines the tenant column with the module row's id, so a scope
        // assignment is identified by its module.
        final TenantIdentifier id = JDBCIdentifiers.valueOf(row, "security_group_id", "module_id");
        final ModuleScope moduleScope = new ModuleScope(moduleName, scopeName);
        moduleScope.id(id);
        return moduleScope;
    }

}
