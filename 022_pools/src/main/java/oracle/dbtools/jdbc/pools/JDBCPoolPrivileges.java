package oracle.dbtools.jdbc.pools;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.xml.ModulePrivileges;

/**
 * The privileges protecting the resources of a database pool.
 */
public interface JDBCPoolPrivileges extends ModulePrivileges {

    /** The constraint protecting the resource the request targets. */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);

    /** The privilege protecting the named module, or null. */
    String modulePrivilege(String moduleName);
}
