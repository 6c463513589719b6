/*
 * Contract of a per-principal cache of resource-module metadata. It finds templates for paths,
 * maps a path to the privilege id guarding it, authorizes a principal against such a privilege,
 * and lets callers drop cached modules or privileges so they reload on the next lookup.
 */
package oracle.dbtools.rt.resource.templates.cache;

import java.sql.Timestamp;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.resource.templates.v2.HasResourceTemplates;

public interface MetadataCache extends HasResourceTemplates {
    Timestamp created();
    
    TenantIdentifier scopeForPath(String path);
    
    AuthorizationPolicy.Access authorize(CompoundPrincipal principal,
            TenantIdentifier scopeId);
    
    void invalidateModule(TenantIdentifier moduleId);
    
    void invalidatePrivilege(TenantIdentifier privilegeId);
    
    /**
     * Takes module names rather than ids.
     */
    void invalidateModules(Iterable<String> modules);

}
