/*
 * Asks each registered RoleMapper in turn, and the first MEMBER or NOT_MEMBER decides. If every
 * mapper answers NOT_KNOWN, or none exists, the result is false.
 */
package oracle.dbtools.rt.authorization;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;

@Service
public class RoleMappers {
	
	public boolean isPrincipalInRole(CompoundPrincipal principal, String name) {
		Iterable<RoleMapper> mappings = ServiceLocator.acquireAll(RoleMapper.class);
		for (RoleMapper mapper : mappings) {
			RoleMembership membership = mapper.isPrincipalInRole(principal, name);
			switch (membership) {
			case MEMBER:
				return true;
			case NOT_MEMBER:
				return false;
			default:
				break;
			}
		}
		return false;
	}

}
