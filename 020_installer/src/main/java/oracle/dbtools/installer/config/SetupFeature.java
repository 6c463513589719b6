/*
 * Decides which of three feature flags (restEnabledSql.active, feature.sdw and
 * database.api.enabled) to store in the defaults configuration. featureConfig gets the three
 * values either from one console menu choice or, in silent mode, from installParams. In silent
 * mode the values are checked by validTrueFalse and by the rule that feature.sdw needs
 * REST-enabled SQL and must not have the database API off. The resolved flags are then written
 * into a defaults builder and mirrored into installParams, and the existing configurations are
 * returned with only defaults replaced.
 */
package oracle.dbtools.installer.config;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;

/** Sets the feature flag Configuration values. This is only the feature flag configuration parameters.
 */
public class SetupFeature
{    
    public static Configurations featureConf(Console console, Configurations existing, String confName,
                    Map<String,String> installParams, boolean silentMode) throws InstallerException
    {
        return new SetupFeature().featureConfig(console, existing, confName, installParams, silentMode);
    }
    
    private Configurations featureConfig(Console console, Configurations existing, String confName,
                    Map<String, String> installParams, boolean silentMode) throws InstallerException
    {
        //prompt for the features to enable
        boolean prompt = ((!silentMode || SetupUtils.promptForMissingParam(installParams, "restEnabledSql.active", "database.api.enabled")) && console != null);
        // All three values start null; a menu answer sets some of them to "true" and leaves the
        // rest null, which later counts as off.
        String restEnableSqlActive = null;
        String featureSDW = null;
        String dbApi = null;
        if(prompt)
        {

            // Answer 1 turns on all three flags, 2 REST-enabled SQL only, 3 the database API only,
            // and 4 both of those without feature.sdw. Answer 5, or any other answer, leaves all
            // three null and leads to the all-off branch.
            String choice = PROMPT_FEATURE.prompt(console);
            if("1".equals(choice))
            {
                featureSDW = "true";
                restEnableSqlActive = "true";
                dbApi = "true";
            }
            else if("2".equals(choice))
            {
                restEnableSqlActive = "true";
            }
            else if("3".equals(choice))
            {
                dbApi = "true";
            }
            else if("4".equals(choice))
            {
                restEnableSqlActive = "true";
                dbApi = "true";
            }         
        }
        else
        {
            if(!silentMode)
                throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));

            restEnableSqlActive = installParams.get("restEnabledSql.active");
            featureSDW = installParams.get("feature.sdw");
            dbApi = installParams.get("database.api.enabled");
            
            // Only "true", "false" or empty values pass; "TRUE" or "yes" throws
            // ERR_PARAM_INVALID_VALUE naming the key.
            validTrueFalse("restEnabledSql.active", restEnableSqlActive, 
                            "feature.sdw", featureSDW,
                            "database.api.enabled", dbApi);
            
            // feature.sdw set to true requires restEnabledSql.active to be true and
            // database.api.enabled not to be false. An empty dbApi is allowed because the branch
            // below then forces it to true.
            if("true".equals(featureSDW))
            {
                if(NullOrEmpty.nullOrEmpty(restEnableSqlActive))
                    throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", "restEnabledSql.active"));
                else if("false".equals(restEnableSqlActive))
                    throw new InstallerException(SetupMessages.format("ERR_SQLDEV_REQMT", "restEnabledSql.active"));
                else if("false".equals(dbApi)) {
                    throw new InstallerException(SetupMessages.format("ERR_SQLDEV_REQMT",
                                    "database.api.enabled"));
                }
           }
        }
        ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
        // Any flag with a value other than false enters here. All off or empty takes the else
        // branch, which removes all three flags from defaults but still records
        // restEnabledSql.active as false in installParams.
        if(   (!NullOrEmpty.nullOrEmpty(featureSDW)           && !"false".equals(featureSDW)) 
           || (!NullOrEmpty.nullOrEmpty(restEnableSqlActive)  && !"false".equals(restEnableSqlActive))
           || (!NullOrEmpty.nullOrEmpty(dbApi)                && !"false".equals(dbApi)) ) {
            // With feature.sdw and REST-enabled SQL both true, all three flags are forced on in
            // defaults and in installParams, whatever dbApi held.
            if("true".equals(featureSDW) && "true".equals(restEnableSqlActive)) {
                defaults.add("restEnabledSql.active", "true");
                defaults.add("feature.sdw", "true");
                defaults.add("database.api.enabled", "true");

                installParams.put("restEnabledSql.active", "true");
                installParams.put("feature.sdw", "true");
                installParams.put("database.api.enabled", "true");
            } else {
                // Otherwise feature.sdw is removed from both places, and REST-enabled SQL is
                // stored only when it is true; in every other case installParams records it as
                // false.
                if("true".equals(restEnableSqlActive)) {
                    defaults.add("restEnabledSql.active", "true");
                    defaults.remove("feature.sdw");

                    installParams.put("restEnabledSql.active", "true");
                    installParams.remove("feature.sdw");
                } else if(NullOrEmpty.nullOrEmpty(restEnableSqlActive) || "false".equals(restEnableSqlActive)) {
                    defaults.remove("restEnabledSql.active");
                    defaults.remove("feature.sdw");

                    installParams.put("restEnabledSql.active", "false");
                    installParams.remove("feature.sdw");
                }

                if("true".equals(dbApi)) {
                    defaults.add("database.api.enabled", "true");
                    installParams.put("database.api.enabled", "true");
                } else if(NullOrEmpty.nullOrEmpty(dbApi) || "false".equals(dbApi)) {
                    // A database API that is off is removed from defaults, but its installParams
                    // entry is left as it was.
                    defaults.remove("database.api.enabled");
                }
            }
        }
        else
        {
            defaults.remove("feature.sdw");
            defaults.remove("restEnabledSql.active");
            defaults.remove("database.api.enabled");

            installParams.remove("feature.sdw");
            installParams.put("restEnabledSql.active", "false");
            installParams.remove("database.api.enabled");
        }
        // Only the defaults configuration is replaced in the returned configurations.
        return ConfigurationsBuilder.builder(existing)
                .configuration("defaults", defaults.build());
    }

    /**
     * Reads the arguments as key, value pairs: the loop step plus the ++ii in the body advance two
     * places per pass.
     */
    private boolean validTrueFalse(String... pairs)
    {
        for(int ii = 0; ii < pairs.length; ++ii)
        {
            String key = pairs[ii];
            String value = pairs[++ii];

            if( !NullOrEmpty.nullOrEmpty(value) && !TRUE_FALSE_VALUES.contains(value)) {
                throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE",
                                key, value));
            }
        }
        return true;
    }
    
    /**
     * The allowed answers are "1" to "5"; featureConfig gives a meaning to answers 1 through 4.
     */
    private final Setting PROMPT_FEATURE =
            Setting.setting("PROMPT_FEATURE", null, "1", false, "1", "2", "3", "4", "5");

    /**
     * A case-sensitive set used by validTrueFalse.
     */
    private static final Set<String> TRUE_FALSE_VALUES = Immutables.sets()
                    .builder()
                    .add(Iterables.iterable("true", "false"))
                    .build();
}
