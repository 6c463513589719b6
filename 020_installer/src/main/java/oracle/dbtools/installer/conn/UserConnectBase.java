package oracle.dbtools.installer.conn;

import java.sql.Connection;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.jdbc.OracleCallableStatement;

/**
 * Opens connections for the installer and can optionally check that a user in the CDB root is SYS
 * with SYSDBA.
 */
public abstract class UserConnectBase {

 /**
   * Get a db connection object based on specified db url, user, password
   * and optionally performs a validation check to determine if the proper
   * privileges are available.
   *
   * @param conf -- configuration
   * @param connParams -- connection parameters
   * @param username -- db user
   * @param encryptPwd -- encrypted password
   * @param checkPrivUser -- whether to validate the user's privileges
   *
   * @return Connection
   *
   * @throws Exception -- Exception
   */
  protected Connection getDbConnection(Configuration conf, Map<String, String> connParams,
      String username, String encryptPwd, boolean checkPrivUser) throws Exception {
    String url = UserConnect.getDBUrl(conf, connParams);
    // Fails early when neither the configuration nor the parameters yield a url, before any
    // password is resolved.
    if (url == null) {
      throw new InstallerException("Cannot get the database url. The url is null.");
    }
    LOG.fine("Url is : " + url);
    ConnectionFactoryType connFactType = UserConnect.getConnectionFactoryType(conf, connParams);
    Class<?> factoryType = connFactType.factoryType();
    Properties props = new Properties();
    // With a configuration, the password comes from db.password and encryptPwd is ignored.
    String password = (conf != null) ? conf.getPassword("db.password") : getPassword(encryptPwd);
    Connection conn = null;
    LOG.console(InstallCommandLineMessages.format("DB_CONN_USER_URL", username, url));
    /** 
     * If life is good then return the connection and on exception close the connection  
     */
    try {
      ConnectionFactory connFactory = ConnectionFactory.builder().factoryType(factoryType)
          .user(username, password).url(url).properties(props).build();
      conn = connFactory.getConnection();
      if (checkPrivUser)
        validateDbUser(conn, connParams);
    } catch (Exception e) {
      // On any failure after the connection opens, including a failed privilege check, the
      // connection is closed before the exception is rethrown, so a rejected user never receives a
      // live connection.
      Closeables.close(conn);
      throw e;
    } finally {
      // Drops this method's reference to the plain-text password whatever the outcome.
      password = null;
    }
    return conn;
  }

  /**
   * Validate the user has the proper set of CDB privileges to perform the installation process.
   *
   * @param conn open database connection
   * @param connParams connection parameters
   * @throws Exception if the user lacks the privileges or the check fails
   */
  protected void validateDbUser(Connection conn, Map<String, String> connParams) throws Exception {
    try (OracleCallableStatement callStmt =
        (OracleCallableStatement) conn.prepareCall(CDB_ROOT_USER_INFO);) {
      // The five VARCHAR outputs are, in order: is-root flag, CDB name, session user, SYSDBA flag
      // and database version. They must match the bind order in CDB_ROOT_USER_INFO.
      callStmt.registerOutParameter(1, Types.VARCHAR);
      callStmt.registerOutParameter(2, Types.VARCHAR);
      callStmt.registerOutParameter(3, Types.VARCHAR);
      callStmt.registerOutParameter(4, Types.VARCHAR);
      callStmt.registerOutParameter(5, Types.VARCHAR);
      callStmt.execute();
      // The block sets the flags to 'TRUE' or leaves them 'FALSE', and parseBoolean ignores case.
      // Before version 12 the is-root flag stays false, so the check below is skipped.
      boolean isRoot = Boolean.parseBoolean(callStmt.getString(1));
      String cdbName = callStmt.getString(2);
      String sessUser = callStmt.getString(3);
      boolean isSysDba = Boolean.parseBoolean(callStmt.getString(4));
      String dbVersion = callStmt.getString(5);
      LOG.fine("Validating db user " + "cdb=" + cdbName + " isRoot=" + isRoot + " sessUser="
          + sessUser + " isSysDba=" + isSysDba + "dbVer=" + dbVersion);
      // Outside the CDB root, any user passes.
      if (isRoot) {
        // In the CDB root only SYS connected with SYSDBA is accepted.
        if ((!"SYS".equalsIgnoreCase(sessUser.toUpperCase())) || !isSysDba) {
          String msg = SetupMessages.getString("INFO_CDB_SYS_LOGIN") + "\n";
          throw new InstallerException(msg);
        }
        LOG.fine("Connected to Root: SYS AS SYSDBA");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  private String getPassword(String value) {
    String ret = value;
    // A leading "@" marks a value that Passwords.comingIn must turn back into plain text. Any
    // other value, including null, is used as is.
    if (value != null && value.startsWith("@")) {
      ret = Passwords.comingIn(value.substring(1));
    }
    return ret;
  }

  private static final Log LOG = Log.get(UserConnectBase.class);
  /**
   * Anonymous PL/SQL block whose five bind variables feed validateDbUser. The SYSDBA flag is TRUE
   * when session_privs contains at least one SYSDBA row.
   */
  protected static final String CDB_ROOT_USER_INFO =
      "declare \n" + "l_is_root  VARCHAR2(30)  := 'FALSE';\n" + "l_isSysDba VARCHAR2(30)  := 'FALSE';\n"
          + "l_user     VARCHAR2(255) := '';\n" + "l_cdbname  VARCHAR2(255) := '';\n" + "l_count    PLS_INTEGER   := 0;\n"
          + "l_version  VARCHAR2(10)  := '';\n" + "begin \n" + "  if (SYS.DBMS_DB_VERSION.VERSION >= 12) then \n"
          + "     if (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then \n" + "        :l_is_root := 'TRUE'; \n"
          + "     end if; \n" + "     :l_cdbname := SYS_CONTEXT('USERENV', 'CDB_NAME');\n" + "  end if; \n"
          + "  :l_user     := SYS_CONTEXT('USERENV', 'SESSION_USER');\n"
          + "  select count(*) into l_count from sys.session_privs where privilege = 'SYSDBA';\n"
          + "  if (l_count > 0) then \n" + "     :l_isSysDba := 'TRUE';\n" + "  end if;\n"
          + " :l_version := to_char(SYS.DBMS_DB_VERSION.VERSION); \n" + "end; \n";

}
