/*
 * Works out the install or upgrade parameters, first as ORDS_PUBLIC_USER and then, only if that
 * login is refused with ORA-01017, as an administrator. getSchemaParamValues adds db.url and
 * conn.factory.type to the input map, connects with the public user's password and asks
 * InstallUpgradeSetup.proxyUserInstallOrUpgrade for the result. Any other SQL failure becomes an
 * InstallerException. The fallback takes administrator credentials from prompts in interactive
 * mode or from sys.user and sys.password otherwise. It retries some failures within fixed limits
 * and hands the connection to privUserInstallOrUpgrade.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Setup or initialization of the settings necessary to run installer
 * Classes that are responsible for identifying data in environment or prompting for input from the user are placed here.
 */
public class SchemaSetup {
	
	private final CommandConsole console;
	private SchemaSetup(CommandConsole console) {
		this.console = console;
	}
	
	public static Builder builder(CommandConsole console) throws IOException {
		return new Builder(console);
	}

    public static class Builder {

        private final CommandConsole console;

        Builder(CommandConsole console) {
            this.console = console;
        }

        public SchemaSetup build() {
            return new SchemaSetup(this.console);
        }
    }

	/**
	 * Method that scans the arguments for a schema password or prompts for it.
	 *
	 * @return Map<String,String>
	 * @throws Exception
	 */
	public Map<String, String> schemaParams(Map<String, String> installParams) throws Exception {
		// A null configuration makes the URL, connection type and password come from the input map
		// alone.
		return schemaParams(installParams, null);
	}
	
	public Map<String, String> schemaParams(Map<String, String> installParams, Configuration conf) throws Exception {
		return getSchemaParamValues(installParams, conf);
	}

	private Map<String, String> getSchemaParamValues(Map<String, String> installParams, Configuration conf) throws Exception {

		Map<String, String> schemaParams = null;
		boolean failedConn = false;
		String username ="ORDS_PUBLIC_USER";
		// With a configuration the password is its db.password; without one it is the
		// user.public.password parameter.
		String password = conf != null ? conf.getPassword("db.password") : installParams.get("user.public.password");
		String dbUrl = UserConnect.getDBUrl(conf,installParams);

		String moniker = UserConnect.getConnectionFactoryType(conf, installParams).moniker(); 
		Map<String, String> connParams = Immutables.maps().builder()
				.add(installParams)
				.add("db.url",dbUrl)
				.add("conn.factory.type",moniker)
				.build();			
		
		
		try(Connection conn = UserConnect.getConnection(conf, connParams, "ORDS_PUBLIC_USER", password)) {
			schemaParams = InstallUpgradeSetup.builder(console).build().proxyUserInstallOrUpgrade(conn, connParams);
		} catch (SQLException se) {   // something not right
			// check case - not need to throw exception now, installer can try to connect as Admin User
			// skip error during schemaParams, check for create and other errors happen during installUpgrade
			  String errConnMsg = se.getMessage();
			  // Walks the chained exceptions. errCode ends as 1017 if any link carries it,
			  // otherwise as the last link's code.
			  int errCode = 0;
				// for ORA-01017: login denied fall back to the admin user, otherwise throw exception
				SQLException sqlEx = se;
			  while (sqlEx != null) {

				  // Get error code
				  errCode = sqlEx.getErrorCode();
				  if (errCode == 1017) {
					  break;
				  }

				  sqlEx = sqlEx.getNextException();
			  }		
					
			  // Any code other than a refused login aborts here, because only that case can be
			  // fixed by logging in as an administrator.
			  if (errCode != 1017) {
				  String msg = SetupMessages.format("ERR_CONN_FAILED", 
						  username, dbUrl, errConnMsg);
				  LOG.warning(msg);
				  throw new InstallerException(se);
			  } else {
				  failedConn = true;
			  }
		} 
		if (failedConn) {  
			schemaParams = privUserInstallUpgradeParams(connParams, conf);
		}
		
		return schemaParams;
	}
	

	private Map<String, String> privUserInstallUpgradeParams(Map<String, String> connParams, Configuration conf)
			throws Exception {
		Map<String, String> schemaParams = null;
		int totalInvalidPwd = 0;
		int totalInvalidUsr = 0;
		boolean connected = false;
		boolean interactive = InstallUtils.isInteractiveMode(connParams); 
		// Without a console both administrator values are required, and this is checked before any
		// connection attempt.
		if(!interactive && (NullOrEmpty.nullOrEmpty(connParams.get("sys.user")) || NullOrEmpty.nullOrEmpty(connParams.get("sys.password"))) ) {
			// system password has not been set, error
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_ADMIN_PWD_INSTALL"));
		}
		// @formatter:off
		Prompt adminUserPrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
				.instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER")).build();
		// @formatter:on

		String username = null;
		String password = null;

		try {
			// A third ORA-01017 arrives with totalInvalidPwd at 2, so 2+1<=2 fails and it is
			// rethrown: at most three password tries. ORA-01403 is likewise rethrown on its fifth
			// occurrence. ORA-01031 always retries until totalInvalidUsr reaches 5, which ends the
			// loop.
			while (!connected && totalInvalidPwd <= 2 && totalInvalidUsr <= 4) {
	
				if (interactive) {
					username = adminUserPrompt.prompt(console);
					username = UserConnect.checkUsername(username);
		
					// @formatter:off
					Prompt adminPasswordPrompt = Prompt.builder()
							.instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD",username),Prompt.Type.PASSWORD).build();
					// @formatter:on
		
					password = adminPasswordPrompt.prompt(console);
					// Only a prompted password is passed through Passwords.goingOut and prefixed
					// with "@"; sys.password is used as given.
					password = "@" + Passwords.goingOut(password);
				} else {
					username = connParams.get("sys.user");
					username = UserConnect.checkUsername(username);
					password = connParams.get("sys.password");
				}
		
				try (Connection conn = UserConnect.getPrivilegeUserConnection(conf, connParams, username, password)) {
					// A null connection is not retried: the InstallerException is not a
					// SQLException, so it leaves the loop at once.
					if (conn == null) {
						String errMsg = SetupMessages.format("ERR_CONN_FAILED", username, connParams.get("db.url"), "");
						LOG.warning(errMsg);
						throw new InstallerException(errMsg);
					}

					connected = true;
					
					Map<String,String> userInfoParams = Immutables.<String,String>maps().builder()
							.add("sys.user", username)
							.add("sys.password", password)
							.add(connParams)
							.build();
					
					// ok we could connect
					schemaParams = InstallUpgradeSetup.builder(console).build().privUserInstallOrUpgrade(conn, userInfoParams);
					String processType = schemaParams.get("installer");
					// This path is reached only after the public user's login was refused, so an
					// upgrade is accepted only when local.proxy.user is "true".
					if (("upgrade".equals(processType) || "cdb.upgrade".equals(processType)) && !"true".equals(schemaParams.get("local.proxy.user")) ) {
						String msg = SetupMessages.format("ERR_INVALID_PUB_PASSWORD", "");
						LOG.warning(msg);
						throw new InstallerException(msg);
					}	
				} catch (SQLException se) {
					boolean tryAgain = false;
					String errMsg = null;
					
					// Outside interactive mode every SQL failure is rethrown without retry.
					if (interactive) {  // only retry in interactive mode					
						int errCode = 0;
						SQLException sqlEx = se;
						while (sqlEx != null) {

							// Get error code
							errCode = sqlEx.getErrorCode();
							if(errCode == 1017
									|| errCode == 1031
									|| errCode == 1403) {
								break;
							}
	
							sqlEx = sqlEx.getNextException();
						}
						
						// check if sys user password need try again
						if (errCode == 1017
								&& (totalInvalidPwd + 1 <= 2)
								) {
							errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
							console.println(Translatables.notTranslatable(errMsg));
							totalInvalidPwd = totalInvalidPwd + 1 ;
							tryAgain = true;
							
						} else if (errCode == 1031 || (errCode == 1403 && totalInvalidUsr + 1 <= 4)) {
							// check if the user need try again
							tryAgain = true;
							errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
							console.println(Translatables.notTranslatable(errMsg));
							totalInvalidUsr = totalInvalidUsr + 1;
						}
						
					}
					
					if (!tryAgain) {
					    errMsg = SetupMessages.format("ERR_CONN_FAILED",username, connParams.get("db.url"),se.getMessage());
					    LOG.warning(errMsg);
						throw new InstallerException(se);
					}
				}
			}
	
			// The loop ends unconnected only when a counter passed its limit, which selects the
			// message below.
			if (!connected) {
				LOG.warning(SetupMessages.getString("CANNOT_CONNECT_DB"));
				if (totalInvalidPwd > 2) {
					throw new InstallerException(SetupMessages.getString("MAX_RETRY_PASSWD_ALLOWED"));
				} else if (totalInvalidUsr > 4) {
					throw new InstallerException(SetupMessages.getString("MAX_RETRY_USER_ALLOWED"));
				} else {
				 throw new InstallerException(SetupMessages.format("ERR_CONN_FAILED", username, connParams.get("db.url"), ""));
				}
			}
		} finally {
			// Drops the local reference to the password however the method exits.
			password = null;
		}
		
		return  schemaParams;
	}
	
	private static final Log LOG = Log.get(SchemaSetup.class);

}
