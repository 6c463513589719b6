/*
 * Shared helpers for the setup steps: seeding a pool configuration builder from existing
 * configurations, reading a value or a password from the console or from the install parameter
 * map, loading that map for a command, and deciding when a silent-capable run should still prompt.
 * The value and password readers follow the same rule. They prompt when the run is not silent, or
 * when promptForMissingParam allows it, provided a console exists. Otherwise they require the
 * parameter in silent mode. The value obtained is written back to the parameter map and, when a
 * builder is passed, added to it.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

public class SetupUtils {

    /**
     * The builder is named poolName plus poolSuffix but is filled from the configuration named
     * poolName. For ("apex", "_pu") it creates "apex_pu" holding every property of "apex". When no
     * pool named poolName exists, nothing is copied.
     */
    public static ConfigurationBuilder configurationBuilder(Configurations existing, String poolName, String poolSuffix) {
        String fullyQualifiedName = poolSuffix == null ? poolName : poolName + poolSuffix;
        ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
        ConfigurationBuilder pool = ConfigurationBuilder.builder(defaults, existing, fullyQualifiedName);
        Configuration existingConf = existing.get(poolName);
        if (existingConf != null) {
            for (String name : existingConf.propertyNames()) {
                String value = existingConf.get(name);
                pool.add(name, value);
            }
        }
        return pool;
    }
    
    public static String settingValue(Console console, Map<String, String> installParams, String key, Setting setting, boolean silentMode)
            throws InstallerException {
        // Same as the full form but with no builder, so the value goes only to the parameter map.
        return settingValue(console, null, installParams, key, setting, silentMode);
    }
    
    public static String settingValue(Console console, ConfigurationBuilder conf, Map<String, String> installParams, String key, Setting setting, boolean silentMode)
            throws InstallerException {

        String val = installParams.get(key); // could be set when in silent mode
        boolean prompt = (!silentMode || promptForMissingParam(installParams, key));
        if (prompt && console != null) {
            // A supplied value becomes the setting's default, so the prompt offers it; the answer
            // then overwrites the parameter.
            if (!NullOrEmpty.nullOrEmpty(val)) {
                setting.setDefaultValue(val);
            }
            val = setting.prompt(console, conf);
            installParams.put(key, val);
        } else {
            // A non-silent run with no console is an error.
            if (!silentMode) {
                throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
            }
            // Silent mode separates a key absent from the map, reported as missing, from one
            // present but empty, reported as invalid with an empty value.
            if (!installParams.containsKey(key)) {
                throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", key));
            } else if (NullOrEmpty.nullOrEmpty(val)) {
                throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", key, ""));
            }
        }
        // A null conf means the caller only wants the returned value and the map entry.
        if (conf != null) {
            conf.add(key, val);
        }
        return val;
    }

    public static String settingPassword(Console console, Map<String, String> installParams, String user, String installerKey, boolean useWallet, boolean silentMode) throws InstallerException {
        // Passes null for both the builder and the config key, so the password is stored only
        // under installerKey.
        return settingPassword(console, null, installParams, null, user, installerKey, useWallet, silentMode);
    }

    public static String settingPassword(Console console, ConfigurationBuilder conf, Map<String, String> installParams, String configKey, String user, String installerKey, boolean useWallet, boolean silentMode) throws InstallerException {
        boolean prompt = (!silentMode || promptForMissingParam(installParams, installerKey));
        String val = null;
        if (prompt && console != null) {
            val = PROMPT_PASSWORD.prompt(console, user);
            // Without a wallet, a plain password is encoded with Passwords.goingOut and marked
            // with a leading "@". A value already starting with "@" is taken as encoded and left
            // alone, so repeated calls do not encode it twice. Empty input is stored unchanged.
            if (!useWallet && !NullOrEmpty.nullOrEmpty(val) && !val.startsWith("@")) {
                val = "@" + Passwords.goingOut(val);
            }
            installParams.put(installerKey, val);
        } else {
            if (!silentMode) {
                throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
            }

            val = installParams.get(installerKey);
            // An absent key reports a missing parameter; a present but empty one reports an
            // invalid value.
            if (!installParams.containsKey(installerKey) || NullOrEmpty.nullOrEmpty(val)) {
                if (!installParams.containsKey(installerKey)) {
                    throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", installerKey));
                }
                throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", installerKey, ""));
            }

            // Same encoding as the prompt path; the encoded form replaces the raw value in the
            // map.
            if (!useWallet && !val.startsWith("@")) {
                val = "@" + Passwords.goingOut(val);
                installParams.put(installerKey, val);
            }
        }

        // configKey may differ from installerKey; for example, SetupRest writes the password to
        // "db.password" in the pool but to "user.public.password" in the parameters.
        if (conf != null) {
            conf.add(configKey, val);
        }

        return val;
        
    }

    public static Map<String, String> getInstallerParameters(Path war, Map<String, Object> value) throws InstallerException {
        return getInstallerParameters(war, value, null);
    }

    /**
     * With a modeKey, an empty or "simple" value gives "simple" and any other value passes
     * through; for example, "uninstalltype" set to "advanced" stays "advanced". Without a modeKey,
     * a silent run gives "simple" and any other run "advanced".
     */
    public static Map<String, String> getInstallerParameters(Path war, Map<String, Object> values, String modeKey) throws InstallerException {
        String modeType = "advanced";
        // "silent" must be a Boolean when present; an absent value counts as false.
        boolean silentMode = (values.get("silent") != null) && (Boolean)values.get("silent");
        if (!NullOrEmpty.nullOrEmpty(modeKey)) {
            modeType = (String)values.get(modeKey);
            if (NullOrEmpty.nullOrEmpty(modeType) || "simple".equals(modeType)) {
                modeType = "simple";
            }
        } else if (silentMode) {
            modeType = "simple";
        }

        String paramFileName = (String)values.get("parameterFile");
        // A named parameter file must exist up front; with no name, no file is checked.
        if (!NullOrEmpty.nullOrEmpty(paramFileName)) {
            File pfile = Files.file(paramFileName);
            if (!pfile.exists()) {
                throw new InstallerException(SetupMessages.format("ERR_PARAM_FILE_NOT_EXIST", paramFileName));
            }            
        }

        Map<String, String> installParams = null;
        try {
            // Load and inject any Configurations to installParams
            if (war != null) {
                installParams = InstallParams.getInstallParameters(war.toFile(), modeType, paramFileName, (String)values.get("logDir"), silentMode);
            } else {
                installParams = InstallParams.getInstallParameters(modeType, paramFileName, (String)values.get("logDir"), silentMode);
            }
            // A null map becomes ERR_INSTALL_PARAMS, and I/O failures while loading are wrapped as
            // InstallerException.
            if (installParams == null) {
                throw new InstallerException(SetupMessages.getString("ERR_INSTALL_PARAMS"));
            }
        } catch (IOException e) {
            throw new InstallerException(e);
        }

        return installParams;
    }

    public static boolean promptForMissingParam(Map<String, String> installParams, String... params) {
        // only the simple installer running non-silently prompts for missing values
        boolean simpleInstaller = "install.simple".equals(installParams.get("install.type"));
        boolean promptForSilent = "false".equals(installParams.get("silent.option"));
        if (simpleInstaller && promptForSilent) {
            // Example: for ("a", "b") with only "a" empty the count is 1, not 2, so there is no
            // prompt. With no names the count is 0, which equals the length of 0, so prompting is
            // allowed.
            int totalMissingParam = 0;
            for (String p: params) {
                if (NullOrEmpty.nullOrEmpty(installParams.get(p))) {
                    totalMissingParam++;
                }
            }
            // prompt only when every requested parameter is missing
            if (totalMissingParam == params.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Password prompt shared by every settingPassword call, which passes the user name to it.
     */
    private static Setting PROMPT_PASSWORD = Setting.setting("PROMPT_DB_PASSWORD", "db.password", null, true);

}
