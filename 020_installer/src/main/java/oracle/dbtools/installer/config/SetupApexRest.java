/*
 * Decides whether to add two extra pool configurations for the APEX listener and REST public
 * users, named by appending _al and _rt to the base configuration name, and builds them from the
 * existing configurations. The static entry creates an instance and runs apexRestConfig. That
 * method first checks the install parameters (PL/SQL gateway, service type and database user),
 * then asks on the console or reads the silent-mode flag. It then fills both builders with fixed
 * user names and passwords through SetupUtils. For an exadata service type, supportExadataConfs
 * adds pool-limit and validation-function settings before building; otherwise both pools are added
 * as they are. The decision is written back into the shared installParams map as
 * rest.services.apex.add, and removeApexRestConf drops both pools again.
 */
package oracle.dbtools.installer.config;

import java.util.Map;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;

/** Sets the Configuration values for <code>xxx_rt</code>, and <code>xxx_al</code>. */
public class SetupApexRest {
    public static Configurations apexRestfulServicesConf(Console console, Configurations existing,
                    String confName, Map<String,String> installParams, boolean useWallet, boolean silentMode)
                                    throws InstallerException
    {
        return new SetupApexRest().apexRestConfig(console, existing, confName, installParams, useWallet, silentMode);
    }

    private Configurations apexRestConfig(Console console, Configurations existing, String confName,
                    Map<String, String> installParams, boolean useWallet, boolean silentMode)
                                    throws InstallerException
    {
        //REST confs are only added for exadata, or for a PL/SQL gateway using APEX_PUBLIC_USER
        final boolean hasPlsqlGateway = Boolean.valueOf(installParams.get("plsql.gateway.add"));
        // The match is exact and case-sensitive, so a service type such as "Exadata" does not
        // count as exadata.
        final boolean hasExadata = "exadata".equals(installParams.get("service.type"));
        // With neither a gateway nor exadata, no REST pools are made; the flag is recorded as
        // false and the configurations come back unchanged.
        if(!hasPlsqlGateway && !hasExadata){
            installParams.put("rest.services.apex.add", "false");
            return existing;
        }
        else if(!hasExadata && hasPlsqlGateway && !"APEX_PUBLIC_USER".equals(installParams.get("db.username")))
        {
            // With a gateway but no exadata, the pools are built only when the gateway connects as
            // APEX_PUBLIC_USER; any other user, or a missing db.username, skips them.
            installParams.put("rest.services.apex.add", "false");
            return existing;
        }

        /** prompt user to add APEX
         */
        boolean prompt = ((!silentMode || SetupUtils.promptForMissingParam(installParams, "rest.services.apex.add")) && console != null);
        // Prompting needs a console and either interactive mode or a request from
        // SetupUtils.promptForMissingParam; interactive mode without a console falls to the else
        // branch and throws ERR_NO_CONSOLE.
        if(prompt)
        {
            String choice = PROMPT_USE_APEX_REST.prompt(console);
            // Only answer "1" adds the pools; any other answer records false and returns the
            // existing configurations.
            if(!"1".equals(choice))
            {
                installParams.put("rest.services.apex.add", "false");
                return existing;
            }
            installParams.put("rest.services.apex.add", "true");
        }
        else
        {
            if(!silentMode)
                throw new InstallerException(SetupMessages.getString("ERR_NO_CONSOLE"));
            // In silent mode the flag must be exactly "true" or "false". An empty or missing value
            // throws ERR_MISSING_PARAM, "false" returns the configurations unchanged, and a value
            // such as "yes" throws ERR_PARAM_INVALID_VALUE.
            String isAddAPEXRest = installParams.get("rest.services.apex.add");
            if(NullOrEmpty.nullOrEmpty(isAddAPEXRest))
                throw new InstallerException(SetupMessages.format("ERR_MISSING_PARAM", "rest.services.apex.add"));
            else if(!isAddAPEXRest.equals("true"))
            {
                if(isAddAPEXRest.equals("false"))
                    return existing;
                else 
                	throw new InstallerException(SetupMessages.format("ERR_PARAM_INVALID_VALUE", "rest.services.apex.add", isAddAPEXRest));
            }
        }
        //REST proxy connection for proxy user:
        ConfigurationBuilder al = SetupUtils.configurationBuilder(existing, confName, "_al");
        ConfigurationBuilder rt = SetupUtils.configurationBuilder(existing, confName, "_rt");
        
        al.add("db.username", "APEX_LISTENER");
        // The fixed user names are mirrored into installParams under user.name.* keys, next to the
        // db.username set on each builder.
        installParams.put("user.name.apex.listener", "APEX_LISTENER");
        SetupUtils.settingPassword(console, al, installParams,  "db.password", 
                                        "APEX_LISTENER", "user.apex.listener.password", useWallet, silentMode);
        rt.add("db.username", "APEX_REST_PUBLIC_USER");
        installParams.put("user.name.apex.restpublic", "APEX_REST_PUBLIC_USER");
        SetupUtils.settingPassword(console, rt, installParams, "db.password",
                                        "APEX_REST_PUBLIC_USER", "user.apex.restpublic.password", useWallet, silentMode);

        // These names must match the suffixes given to the builders above and used in
        // removeApexRestConf, or removal would miss the pools.
        String alConfName = confName + "_al";
        String rtConfName = confName + "_rt";
        
        if(hasExadata){
        	return supportExadataConfs(existing, al, alConfName, rt, rtConfName, installParams);
        }else{
        	// adds confName_al and confName_rt configurations
        	return ConfigurationsBuilder.builder(existing)
                .configuration(alConfName, al.build()) 
                .configuration(rtConfName, rt.build());
        }
    }

    
    /**
     * Marks the rt pool as a PL/SQL gateway proxy, copies a large enough jdbc.MaxLimit into both
     * pools, and makes the rt pool end up with the PL/SQL validation function, either through
     * defaults when none is set or as an rt-only override.
     */
    private Configurations supportExadataConfs(Configurations existing, ConfigurationBuilder al, String alConfName, ConfigurationBuilder rt, String rtConfName, Map<String, String> installParams)
    {
        rt.add("db.proxyPlSqlGateway", "true");
            
        String jdbcMaxLimit = installParams.get("jdbc.MaxLimit");
        if(! NullOrEmpty.nullOrEmpty(jdbcMaxLimit)){
            try {
                int value = Integer.parseInt(jdbcMaxLimit);
                // Only values above 10 are copied: "20" goes into both pools, "10" or "8" is
                // ignored and the pools keep their own setting, and "abc" only logs
                // ERR_JDBC_MAXLIMIT.
                if(value > 10){
                    rt.add("jdbc.MaxLimit", jdbcMaxLimit); 
                    al.add("jdbc.MaxLimit", jdbcMaxLimit); 
                }
            } catch (NumberFormatException e) {
                // not a number: warn and keep the pool default
            	 LOG.warning(SetupMessages.format("ERR_JDBC_MAXLIMIT", jdbcMaxLimit));
            }
        }
        
        // The value is read from the defaults configuration; the trim check below treats a blank
        // value such as "  " as unset.
        String validationFunc = existing.get("defaults").get("security.requestValidationFunction");
        //if not set, need to set in defaults
        if( NullOrEmpty.nullOrEmpty(validationFunc) || validationFunc.trim().length() == 0){
            //need to set db validation function to a value that allows
            //simple authentication but not get content by default
            ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
            // When no function is set, the function and its plsql type go into the defaults
            // configuration, which is rebuilt together with both pools.
            defaults.add("security.requestValidationFunction", WWV_FLOW_EPG_INCLUDE_MOD);
            defaults.add("security.validationFunctionType", TYPE_PLSQL);
            return ConfigurationsBuilder.builder(existing)
                    .configuration("defaults", defaults.build())
                    .configuration(alConfName, al.build()) 
                    .configuration(rtConfName, rt.build());
        }else{
        
            //if it is set to another value, override it for the rt pool
            if(!validationFunc.equalsIgnoreCase(WWV_FLOW_EPG_INCLUDE_MOD)) {
                // A different function already in defaults stays there, and only the rt pool
                // overrides it; a match ignoring case needs no override.
                rt.add("security.requestValidationFunction", WWV_FLOW_EPG_INCLUDE_MOD);
                rt.add("security.validationFunctionType", TYPE_PLSQL);
            }
            
            //adds confName_al and confName_rt configurations
            return ConfigurationsBuilder.builder(existing)
                    .configuration(alConfName, al.build()) 
                    .configuration(rtConfName, rt.build());
        }
    }

    
    /** Removes the APEX REST pool configurations (<code>_al</code> and <code>_rt</code>)
     * @param confName
     * @param existing
     * @return <code>Configurations</code>
     */
    static Configurations removeApexRestConf(Configurations existing, String confName)
    {
        ConfigurationsBuilder confs = ConfigurationsBuilder.builder(existing);
        String alPoolName = confName + "_al";
        // Both names are derived the same way as in apexRestConfig: confName plus _al and plus
        // _rt.
        confs.remove(alPoolName);

        String rtPoolName = confName + "_rt";
        confs.remove(rtPoolName);
        
        return confs.build();
    }

    private static final Log LOG = Log.get(SetupApexRest.class);
    /**
     * apexRestConfig treats only answer "1" from this prompt as a request to add the pools.
     */
    private static final Setting PROMPT_USE_APEX_REST =
                    Setting.setting("PROMPT_REST_CREDENTIALS", null, "1", false, "1", "2");
    private static final String WWV_FLOW_EPG_INCLUDE_MOD = "wwv_flow_epg_include_modules.authorize";
    private static final String TYPE_PLSQL = "plsql";
}
