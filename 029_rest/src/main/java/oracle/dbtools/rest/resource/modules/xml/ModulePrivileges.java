package oracle.dbtools.rest.resource.modules.xml;

/**
 * The privileges protecting resource modules.
 */
public interface ModulePrivileges {

  /** The name of the privilege protecting the named module, or null. */
  String modulePrivilege(String moduleName);
}
