/*
 * Turns a ModuleScope into the named bind parameters used by the statements. Its identifier is
 * split into the module id ("id") and the tenant id ("tenant_id").
 */
package oracle.dbtools.scope.module;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;

class ModuleScopeWriter implements JDBCEntityMetaData.JDBCEntityWriter<ModuleScope> {

    @Override
    public Map<String, Object> apply(final ModuleScope moduleScope) {
        final Map<String, Object> params = new HashMap<>();
        params.put("id", JDBCIdentifiers.entityId(moduleScope.id()));
        params.put("tenant_id", JDBCIdentifiers.id(moduleScope.id()));
        params.put("module_name", moduleScope.moduleName());
        // The scope name is bound as "privilege_name", matching the placeholders in
        // ModuleScopeStatements.
        params.put("privilege_name", moduleScope.scopeName());
        return params;
    }
}
