/*
 * Defines the built-in privilege names and tests whether a name is one of them; each public name
 * is its short name prefixed with this package's name and a dot.
 */
package oracle.dbtools.auth.privileges.builtin;

/**
 * Names of the privileges built into the server, each qualified
 * by the name of this package.
 */
public abstract class BuiltInPrivileges {

  private BuiltInPrivileges() {}

  // Privileges
  static final String _AUTHENTICATED = "Authenticated";
  static final String _CONFIGURATIONS = "Configurations";
  static final String _RESOURCE_MODULES = "ResourceModules";

  /**
   * Joins the package name and the short name, so Authenticated becomes
   * oracle.dbtools.auth.privileges.builtin.Authenticated.
   */
  private static final String fullyQualified(String _name) {
	final String packageName = BuiltInPrivileges.class.getPackage().getName();
    return packageName + '.' + _name;
  }

  public static final String AUTHENTICATED = fullyQualified(_AUTHENTICATED);
  public static final String CONFIGURATIONS = fullyQualified(_CONFIGURATIONS);
  public static final String RESOURCE_MODULES = fullyQualified(_RESOURCE_MODULES);

  /**
   * Compares only against the qualified names, so a bare short name or null returns false.
   */
  public static boolean isBuiltInPrivilege(final String _name) {
    if (RESOURCE_MODULES.equals(_name)) {
      return true;
    } else if (AUTHENTICATED.equals(_name)) {
      return true;
    } else if (CONFIGURATIONS.equals(_name)) {
      return true;
    } else {
      return false;
    }
  }
}
