/*
 * Storage contract for ModuleScope entities, provided by ModuleScopes and used by
 * ModuleScopeRequestHandler.
 */
package oracle.dbtools.scope.module;

import oracle.dbtools.rt.home.EntityStorage;

public interface ModuleScopesProvider extends EntityStorage<ModuleScope>
{
}
