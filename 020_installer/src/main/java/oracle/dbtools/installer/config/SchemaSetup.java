package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.legacy.LegacyInstaller;
import oracle.dbtools.plugin.api.conf.Configuration;

class SchemaSetup {
    /**
     * An empty or null map, or a null or empty installer, does nothing.
     */
    static void install(Path war, Map<String, String> installParams) throws Exception {

        if (NullOrEmpty.nullOrEmpty(installParams)) {
            // nothing to do
            return;
        }

        String installer = installParams.get("installer");
        boolean resetPasswords = Boolean.valueOf(installParams.get("reset.passwords"));

        if (!NullOrEmpty.nullOrEmpty(installer)) {
            // Any install, upgrade or migrate type, or reset.passwords=true with any other
            // installer value, goes to the legacy installer.
            if (installer.equals("install") || installer.equals("upgrade") || installer.equals("cdb.install")
                    || installer.equals("cdb.upgrade") || installer.equals("cdb.migrate") || resetPasswords) {
                LegacyInstaller.process(war, installParams);
            } else if (!installer.equals("skip")) {
                LOG.info(SetupMessages.format("SCHEMA_VERSION", installParams.get("product.name"),
                        installParams.get("product.version")));
            }
        }
    }

    static void schemaParams(Console console, Map<String, String> installParams) throws Exception {
        schemaParams(console, installParams, null);
    }

    /**
     * Connect to the database and determine if an upgrade or install of ords is
     * required. A bequeath connection uses the privileged user only; otherwise
     * the public user is tried first.
     *
     * @param installParams
     * @throws Exception
     */
    static void schemaParams(Console console, Map<String, String> installParams, Configuration conf) throws Exception {
        // A bequeath connection has no URL for the public user check, so only the privileged user
        // path is used.
        boolean useBeqConn = Boolean.valueOf(installParams.get("bequeath.connect"));
        if (useBeqConn) {
            new SchemaSetup().getBeqSchemaParamValues(console, installParams);
        } else {
            new SchemaSetup().getSchemaParamValues(console, installParams, conf);
        }
    }

    /**
     * Determine if we are doing an install, upgrade or migrate. Connects as
     * ORDS_PUBLIC_USER first; if its credentials are rejected, a privileged user
     * connection is used instead.
     *
     * @param console
     * @param installParams
     * @param conf
     * @return installType Type of install.
     * @throws Exception
     * @throws InstallerException
     */
    private String getSchemaParamValues(Console console, Map<String, String> installParams, Configuration conf)
            throws Exception {
        // Initialize installer to null, decides if schema command proceeds
        installParams.put("installer", null);
        // Null is returned when the privileged connection is refused or the installer is set to
        // "skip".
        String processType = null;
        boolean failedConn = false;
        boolean connectedAsPrivUser = false;

        String username = "ORDS_PUBLIC_USER";
        String password = null;
        // With a Configuration the public password comes from db.password in it; otherwise from
        // user.public.password in installParams.
        if (conf != null) {
            password = conf.getPassword("db.password");
        } else {
            password = installParams.get("user.public.password");
        }

        try {

            String errConnMsg = null;
            // The URL comes from the Configuration when one is given, so both sources must
            // describe the same database.
            String url = conf != null ? UserConnect.getDBUrl(conf) : UserConnect.getDBUrl(installParams);

            if (url == null) {
                // Without a url no connection can be made
                throw new InstallerException("Cannot get the database url. The url is null.");
            }
            LOG.fine("Url is : " + url);

            // To make public user connection
            ConnectionFactoryType connFactType = conf != null ? ConnectionFactoryType.connectionFactoryType(conf) : UserConnect.getConnectionFactoryType(installParams);
            Class<?> factoryType = connFactType.factoryType();
            Properties props = new Properties();

            try {

                // A password stored as "@" plus encoded text is decoded; any other value is used
                // as is.
                String connPassword = getPassword(password);
                ConnectionFactory connFactory = ConnectionFactory.builder()
                        .factoryType(factoryType)
                        .user(username, connPassword)
                        .url(url)
                        .properties(props)
                        .build();
                try (Connection conn = connFactory.getConnection()) {
                    // First check using ORDS_PUBLIC_USER.
                    installParams.put("db.url", url);
                    installParams.put("conn.factory.type", connFactType.moniker());

                    processType = CdbPdbSetup.getInstallOrUpgradeForPubUser(conn, installParams);

                }
            } catch (SQLException se) {
                errConnMsg = se.getMessage();
                // Starts at 0, and the loop updates errCode after its check, so the code of each
                // exception in the chain is tested on the following pass.
                int errCode = 0;

                // Check for invalid username/password. 
                for (SQLException sqlEx = se; sqlEx != null; errCode = sqlEx.getErrorCode(),
                        sqlEx = sqlEx.getNextException()) {
                    if (errCode == INVALID_USERNAME_PASSWORD) {
                        break;
                    }
                }

                // Only error 1017, invalid username or password, leads to the privileged user
                // fallback; any other SQL error sets installer to "skip" and fails.
                if (errCode == INVALID_USERNAME_PASSWORD) {
                    // Fall back to a privileged user connection below.
                    failedConn = true;
                } else {
                    // Skip rest, no need to prompt user again.
                    String msg = SetupMessages.format("ERR_CONN_FAILED",
                            "ORDS_PUBLIC_USER", url, errConnMsg);
                    LOG.warning(msg);
                    installParams.put("installer", "skip");
                    throw new InstallerException(se);
                }
            }

            if (failedConn) {
                // Failed to connect with public user so connect as a
                // privileged user instead.
                try (Connection conn = UserConnect.privilegedUserConnect(console, installParams, conf, true)) {

                    if (conn == null || "skip".equals(installParams.get("installer"))) {
                        return null;
                    }
                    connectedAsPrivUser = true;
                    processType = CdbPdbSetup.getInstallOrUpgrade(conn, installParams);
                }

                if (connectedAsPrivUser) {
                    // With the public user's password rejected, an upgrade cannot go on, but an
                    // install may, because it creates the public user.
                    if ("upgrade".equals(processType) || "cdb.upgrade".equals(processType)) {
                        // The privileged user connected but the public user's password was
                        // rejected, so the upgrade does not continue.
                        String msg = SetupMessages.format("ERR_INVALID_PUB_PASSWORD", errConnMsg != null ? errConnMsg : "");
                        LOG.warning(msg);
                        throw new InstallerException(msg);
                    }
                }
            }

        } catch (Exception e) {
            if (e instanceof InstallerException) {
                throw (InstallerException) e;
            } else {
                throw new InstallerException(e);
            }
        } finally {
            @SuppressWarnings("unused")
            String connPassword = null;
        }

        LOG.fine("Processing type is " + processType);
        return processType;

    }

    /**
     * Determine if we are doing an install, upgrade or migrate. Privileged user
     * details will be prompted on the console, beq connection will be used.
     *
     * @param console
     * @param installParams
     * @throws InstallerException
     */
    private void getBeqSchemaParamValues(Console console, Map<String, String> installParams)
            throws InstallerException {
        String processType = null;

        try (Connection conn = UserConnect.privilegedUserConnect(console, installParams, null, true)) {
            // A null connection or installer "skip" leaves processType null and only logs it.
            if (conn != null && !"skip".equals(installParams.get("installer"))) {
                processType = CdbPdbSetup.getInstallOrUpgrade(conn, installParams);
            }
        } catch (Exception e) {
            if (e instanceof InstallerException) {
                throw (InstallerException) e;
            } else {
                throw new InstallerException(e);
            }
        }

        LOG.fine("Processing type is " + processType);
    }

    private String getPassword(String value) {
        // A leading "@" marks an encoded value; the prefix is stripped before decoding. Null
        // passes through unchanged.
        if (value != null && value.startsWith("@")) {
            value = value.substring(1);
            value = Passwords.comingIn(value);
        }
        return value;
    }

    private static final Log LOG = Log.get(SchemaSetup.class);

    /**
     * Oracle error code for an invalid username or password (ORA-01017).
     */
    private static final int INVALID_USERNAME_PASSWORD = 1017;
}
