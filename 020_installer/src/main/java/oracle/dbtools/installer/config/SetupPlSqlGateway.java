/*
 * Decides whether a PL/SQL gateway pool is configured, then builds it. The static entry creates an
 * instance and delegates to it. The decision comes from an interactive prompt or, in silent mode,
 * from the "plsql.gateway.add" install parameter, and the outcome is written back into that map.
 * When the gateway is accepted, a pool configuration is seeded from the existing one, the database
 * user and password are collected, and for APEX_PUBLIC_USER the defaults may gain a request
 * validation function. removePlsqlGatewayConf rebuilds a configuration set without a named pool.
 */
package oracle.dbtools.installer.config;

import java.util.Map;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Get plsql gateway configurations.
 *
 */
public class SetupPlSqlGateway {

    private static final String WWV_FLOW_EPG_INCLUDE_MOD = "wwv_flow_epg_include_modules.authorize";

    private static final String TYPE_PLSQL = "plsql";

    public static Configurations plsqlGatewayConf(Console console, Configurations existing, String poolName, Map<String, String> installParams,
                                                  boolean useWallet, boolean silentMode) throws InstallerException {
        SetupPlSqlGateway plsqlGtw = new SetupPlSqlGateway();
        return plsqlGtw.plsqlGatewayConfig(console, existing, poolName, installParams, useWallet, silentMode);
    }

    private Configurations plsqlGatewayConfig(Console console, Configurations existing, String poolName, Map<String, String> installParams,
                                              boolean useWallet, boolean silentMode) throws InstallerException {

        // Prompts when the run is not silent, or when the simple installer runs non-silently and
        // "plsql.gateway.add" is missing.
        boolean prompt = (!silentMode || SetupUtils.promptForMissingParam(installParams, "plsql.gateway.add"));
        if (prompt && console != null) {
            String choice = PROMPT_USE_PLSQL_GATEWAY.prompt(console);
            // Any answer other than "1" declines, records "false" and leaves the configurations
            // unchanged.
            if (!"1".equals(choice)) {
                installParams.put("plsql.gateway.add", "false");
                return existing;
            }
            installParams.put("plsql.gateway.add", "true");
        } else {
            // Reaching this branch in a non-silent run means there is no console to ask, so the
            // run cannot continue.
            if (!silentMode) {
                throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
            }
            // CHECK param value while skip-question
            String isAddGateway = installParams.get("plsql.gateway.add");
            // Silent mode accepts exactly "true" or "false". The comparison is case-sensitive, so
            // "TRUE" or "yes" fails as an invalid value.
            if (NullOrEmpty.nullOrEmpty(isAddGateway)) {
                throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", "plsql.gateway.add"));
            } else if (isAddGateway.equals("true")) {
                // do nothing
            } else if (isAddGateway.equals("false")) {
                return existing;
            } else {
                throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "plsql.gateway.add", isAddGateway));
            }
        }
        // prompt for db.username and db.password using existing as defaults
        String confName = poolName == null ? "apex" : poolName.toLowerCase();
        // With no pool name the pool is called "apex"; a name such as "Sales" becomes "sales". The
        // builder is seeded with the existing pool's properties, so they are available when
        // prompting.
        ConfigurationBuilder gatewayConf = SetupUtils.configurationBuilder(existing, confName, null);

        // Adds db.username to the builder. The prompt's default is APEX_PUBLIC_USER unless a value
        // was supplied in the parameters.
        String userName = SetupUtils.settingValue(console, gatewayConf, installParams, "db.username", PROMPT_ENTER_GATEWAY_USER, silentMode);
        SetupUtils.settingPassword(console, gatewayConf, installParams, "db.password", userName, "db.password", useWallet, silentMode);

        // add required defaults
        if (userName.toUpperCase().trim().equals("APEX_PUBLIC_USER")) {
            // The match trims and ignores case, so " apex_public_user" qualifies. The copied
            // password is whatever settingPassword stored, which may be the "@"-encoded form.
            installParams.put("user.apex.public.password", installParams.get("db.password"));
            // An existing request validation function is kept; control then falls through to the
            // final return, which updates only the pool.
            String defValidFunc = existing.get("defaults").get("security.requestValidationFunction");
            if (defValidFunc == null) {
                ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
                defaults.add("security.requestValidationFunction", WWV_FLOW_EPG_INCLUDE_MOD);
                defaults.add("security.validationFunctionType", TYPE_PLSQL);
                // Replaces both the defaults and the pool configuration in one rebuilt set.
                return ConfigurationsBuilder.builder(existing)
                    .configuration("defaults", defaults.build())
                    .configuration(confName, gatewayConf.build());
            }
        }

        return ConfigurationsBuilder.builder(existing).configuration(confName, gatewayConf.build());
    }

    /**
     * Returns the configurations rebuilt from existing, with confName removed.
     */
    static Configurations removePlsqlGatewayConf(Configurations existing, String confName) {
        ConfigurationsBuilder confs = ConfigurationsBuilder.builder(existing);
        confs.remove(confName);
        return confs.build();
    }

    /**
     * Yes/no choice whose answer is compared with "1" above.
     */
    private static final Setting PROMPT_USE_PLSQL_GATEWAY = Setting.setting("PROMPT_PLSQL_GATEWAY", null, "1", false, "1", "2");
    private static final Setting PROMPT_ENTER_GATEWAY_USER = Setting.setting("PLSQL_GATEWAY_USER", "db.username", "APEX_PUBLIC_USER");

}
