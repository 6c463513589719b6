/*
 * Tri-state answer; NOT_KNOWN lets RoleMappers defer to the next mapper.
 */
package oracle.dbtools.rt.authorization;

public enum RoleMembership {
	
	MEMBER,
	
	NOT_MEMBER,
	
	NOT_KNOWN;

}
