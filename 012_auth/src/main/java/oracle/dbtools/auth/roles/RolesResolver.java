package oracle.dbtools.auth.roles;

/**
 * Answers role membership for the current user.
 */
public interface RolesResolver {
  /**
   * Tests whether the current user, given their roles,
   * is in a particular role or not.
   * 
   * @param _name the role to test
   * @return true if the user is in the role
   */
  boolean isUserInRole(String _name);
}
