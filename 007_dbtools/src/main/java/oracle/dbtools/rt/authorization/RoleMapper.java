/*
 * One source of role membership answers, consulted in turn by RoleMappers.
 */
package oracle.dbtools.rt.authorization;

import oracle.dbtools.common.util.CompoundPrincipal;

public interface RoleMapper {

	public RoleMembership isPrincipalInRole(CompoundPrincipal principal, String name);

}
