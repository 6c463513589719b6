package oracle.dbtools.rt.web;

/**
 * Role membership check for a principal.
 */
public interface HasRoles {
	/**
	 *  True if the principal is in the given role. 
	 *  
	 * @param role the name of the role
	 * @return true if in the role and false if not
	 */
	boolean isInRole(String role);
}
