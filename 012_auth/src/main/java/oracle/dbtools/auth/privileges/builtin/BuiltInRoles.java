package oracle.dbtools.auth.privileges.builtin;

/**
 * Names of the roles built into the server.
 */
public interface BuiltInRoles {

  /**
   * These values are the role names compared against, so changing one changes which users hold it.
   */
  public String ADMINISTRATOR = "System Administrator";
  public String DEVELOPER = "SQL Developer";
  public String SQL_ADMINISTRATOR = "SQL Administrator";
  public String OAUTH_CLIENT_DEVELOPER = "OAuth Client Developer";
  public String SODA_DEVELOPER = "SODA Developer";
  /**
   * Kept for its name value, which the configurations privilege still grants.
   */
  @Deprecated // do not use
  public String LEGACY_ADMINISTRATOR = "Listener Administrator";
  @Deprecated // do not use
  public String LEGACY_OAUTH_CLIENT_DEVELOPER = "OAuth2 Client Developer";
}
