/*
 * Builds a ModuleScope from parsed JSON. newEntity supplies an empty instance, then the "module"
 * and "scope" properties set the matching fields. Any other property is ignored.
 */
package oracle.dbtools.scope.module;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.json.JSONProperty;
import oracle.dbtools.rt.home.EntityReaderBase;
import oracle.dbtools.rt.home.tenants.TenantEntity;

public class ModuleScopeJSONReader extends EntityReaderBase<TenantEntity, ModuleScope> {

    @Override
    protected ModuleScope newEntity() {
        return new ModuleScope();
    }

    @Override
    protected void processProperty(final CompoundPrincipal principal, final ModuleScope entity, final String name, final JSONProperty prop) {
        if ("module".equals(name)) {
            entity.moduleName(string(prop));
        } else if ("scope".equals(name)) {
            entity.scopeName(string(prop));
        }
    }

}
