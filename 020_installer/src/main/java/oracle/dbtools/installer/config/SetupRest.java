/*
 * Adds the ORDS public-user pool configuration. Unless configOnly is set, it first decides whether
 * the ORDS schema is wanted, either by prompting or, in silent mode, from the
 * "rest.services.ords.add" parameter. It records the answer and returns the configurations
 * unchanged on a no. It then builds "<confName>_pu" from the existing base pool, fixes the user to
 * ORDS_PUBLIC_USER, and collects that user's password and an optional connection limit.
 */
package oracle.dbtools.installer.config;

import java.util.Map;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;

public class SetupRest {

    public static Configurations restfulServicesConf(Console console, Configurations existing, String confName, Map<String, String> installParams,
            boolean configOnly, boolean useWallet, boolean silentMode) throws InstallerException {
        return new SetupRest().restConfig(console, existing, confName, installParams, configOnly, useWallet, silentMode);
    }

    private Configurations restConfig(Console console, Configurations existing, String confName, Map<String, String> installParams, boolean configOnly,
            boolean useWallet, boolean silentMode) throws InstallerException {
        // With configOnly set, the question is skipped and control goes straight to building the
        // public-user pool.
        if (!configOnly) {
            boolean prompt = (!silentMode || SetupUtils.promptForMissingParam(installParams, "rest.services.ords.add"));
            if (prompt && console != null) {
                // Prompt for ORDS Schema
                String choice = PROMPT_INSTALL_ORDS_SCHEMA.prompt(console);
                // Only "1" accepts; anything else records "false" and returns.
                if (!"1".equals(choice)) {
                    installParams.put("rest.services.ords.add", "false");
                    return existing;
                }
                installParams.put("rest.services.ords.add", "true");
            } else {
                if (!silentMode) {
                    throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
                }
                // CHECK param value while skip-question
                String isInstallSchema = installParams.get("rest.services.ords.add");
                // Silent mode accepts exactly "true" or "false", compared case-sensitively; any
                // other value raises an invalid value error.
                if (NullOrEmpty.nullOrEmpty(isInstallSchema)) {
                    throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", "rest.services.ords.add"));
                } else if (isInstallSchema.equals("true")) {
                    // do nothing
                } else if (isInstallSchema.equals("false")) {
                    return existing;
                } else {
                    throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "rest.services.ords.add", isInstallSchema));
                }
            }
        }

        // For confName "apex" the new pool is "apex_pu". The builder copies the properties of the
        // "apex" pool, not of any existing "apex_pu".
        String puConfName = confName + "_pu";
        ConfigurationBuilder pu = SetupUtils.configurationBuilder(existing, confName, "_pu");
        pu.add("db.username", "ORDS_PUBLIC_USER");
        // Mirrors the fixed user name into the install parameters. The password that follows is
        // stored under config key db.password and under install key user.public.password.
        installParams.put("user.name.public", "ORDS_PUBLIC_USER");

        // Prompt for or read the public user password
        SetupUtils.settingPassword(console, pu, installParams, "db.password", "ORDS_PUBLIC_USER", "user.public.password", useWallet, silentMode);

        // jdbc.MaxLimit is copied only when it parses to an integer above 10: "25" is added, "10"
        // or "5" are ignored, and "abc" only logs a warning.
        String jdbcMaxLimit = installParams.get("jdbc.MaxLimit");
        if (!NullOrEmpty.nullOrEmpty(jdbcMaxLimit)) {
            try {
                int value = Integer.parseInt(jdbcMaxLimit);
                if (value > 10) {
                    pu.add("jdbc.MaxLimit", jdbcMaxLimit);
                }
            } catch (NumberFormatException e) {
                LOG.warning(SetupMessages.format("ERR_JDBC_MAXLIMIT", jdbcMaxLimit));
            }
        }

        return ConfigurationsBuilder.builder(existing).configuration(puConfName, pu.build());
    }

    private static final Setting PROMPT_INSTALL_ORDS_SCHEMA = Setting.setting("PROMPT_ORDS_SCHEMA", null, "1", false, "1", "2");
    private static final Log LOG = Log.get(SetupRest.class);

}
