/*
 * Runs the undocumented "migrateV2" command on the injected configurations. It refuses to run when
 * fewer than two configurations exist, and it does nothing when any configuration name ends in
 * "_pu". `migrate` first rebuilds every named configuration against "defaults" using NORMAL
 * builders, which drop values equal to the defaults. It then passes the accumulated result through
 * `SetupRest.restfulServicesConf` once for each name that does not end in _al or _rt. When
 * requested, it also sets up the schema. The result is saved once, at the end, through
 * `confs.update`.
 */
package oracle.dbtools.installer.config;

import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(name = "migrateV2", description = @TranslatableText(type = SetupMessages.class, id = ""), documented = false)
public class MigrateV2 implements CommandProvider {

	@Inject
	MigrateV2(MutableConfigurations confs, @Named("war") Path war) {
		this.confs = confs;
		this.war = war;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {

		// Execute migration as long as there are at least 2 configuration
		// files. This includes the default file. 
		
		Configurations existing = confs;
		int totalConfigs = Iterables.size(existing);
		// The count includes "defaults", so a setup that holds only "defaults" fails with an
		// exception here.
		if (totalConfigs >= 2) {
			// check if pu file exists
			// these settings have already been migrated so don't migrate unless
			// we can't find one
			boolean pu_file_exists = false;
			for (String name : existing) {
				if (name.endsWith("_pu")) {
					pu_file_exists = true;
					break;
				}
			}
			// no pu config file found, so migrate files. 
			if (!pu_file_exists) {
				migrate(values);
			}
		} else {
			throw new Exception("Invalid number of config files, total configs=" + totalConfigs);
		} 
	 
	}

	private void migrate(Map<String, Object> values) throws Exception {

		// A missing "saveParameters" value counts as false.
		boolean saveParameters = values.get("saveParameters") != null && (boolean) values.get("saveParameters");
		Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values, "installtype");

		Console console = Console.instance();
		LOG.info(SetupMessages.format("MIGRATE_V2", installParams.get("product.name")));

		Configurations existing = confs;
		ConfigurationsBuilder cb = ConfigurationsBuilder.builder(existing);
			
        //Convert defaults in config file to usable defaults builder
        ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
        // Defaults are registered first. Every named builder below compares against them, and
        // `getDBConnInfo` and `setInstallParamValues` read "defaults" from the result.
        cb.configuration("defaults", defaults.build());
        
    	for (String name : existing) {
    		//Set up all real configurations
    		if (!name.equals("defaults")) {
    			// Since at least two configurations exist, every builder created here is NORMAL.
    			// Each one therefore keeps only values that differ from the defaults.
    			cb.configuration(name, ConfigurationBuilder.builder(defaults, existing, name).build());
    		}
    	}
    	Configurations currConfigs = cb.build();
        Configurations fullConfigs = currConfigs;
		
        // Names come from the original set, but each step receives `fullConfigs` from the previous
        // step, so changes accumulate across configurations.
        for (String confName : existing) {
        	
        	if ( !confName.equals("defaults") && 
        		 // skip over _al and _rt pools
        	     ( ! ( confName.endsWith("_al") || confName.endsWith("_rt") )  ) ) {
	    		String connInfo = getDBConnInfo(fullConfigs, confName);    	
	    		LOG.console("\n" + SetupMessages.format("INFO_MIGRATE_CONFIG2", confName, connInfo) + "\n");

		        //migrate plsql_gateway configuration to restful services
	    		currConfigs = fullConfigs;
	            fullConfigs = SetupRest.restfulServicesConf(console, currConfigs, confName, installParams, false, false, false);
	            
	            // `Boolean.valueOf` gives true only for "true", in any case. A missing value means
	            // no schema setup.
	            boolean isInstallSchema = Boolean.valueOf(installParams.get("rest.services.ords.add")); 
	            if (isInstallSchema) {
	            	//setup schema and user as needed
	            	setInstallParamValues(fullConfigs, confName, installParams);
	            	SchemaSetup.schemaParams(console, installParams);
	                if (saveParameters) {
	                    InstallParams.writeInstallProperties(installParams);
	                }
		            
		        	// An install failure is only logged. The loop goes on, and the configurations
		        	// are still updated at the end.
		        	try {
		        		SchemaSetup.install(war, installParams);
					} catch (Exception e) {
						LOG.warning(e.getLocalizedMessage());
					}
	            }
	            
        	}
         }
        // This is the only write. An exception thrown earlier, other than from install, leaves the
        // stored configurations unchanged.
        confs.update(fullConfigs);
	}

    /**
     * Takes each database key from the configuration when it has a non-empty value, and otherwise
     * from "defaults". In standalone mode, static resources are served only when the
     * configuration's user is APEX_PUBLIC_USER. If the configuration is missing, they are skipped.
     */
    private void setInstallParamValues(Configurations existing, String confName, Map<String, String> installParams) {
    	Configuration def = existing.get("defaults");
        Configuration gatewayConf = existing.get(confName);
        boolean isStandaloneMode = Boolean.valueOf(installParams.get("standalone.mode"));
        //Use database specific value to set up DB default values
        String host = gatewayConf != null && !NullOrEmpty.nullOrEmpty(gatewayConf.get("db.hostname")) ? gatewayConf.get("db.hostname") : def.get("db.hostname");
        String port = gatewayConf != null && !NullOrEmpty.nullOrEmpty(gatewayConf.get("db.port")) ? gatewayConf.get("db.port") : def.get("db.port");
        String serviceName = gatewayConf != null && !NullOrEmpty.nullOrEmpty(gatewayConf.get("db.servicename")) ? gatewayConf.get("db.servicename") : def.get("db.servicename");
        String sid = gatewayConf != null && !NullOrEmpty.nullOrEmpty(gatewayConf.get("db.sid")) ? gatewayConf.get("db.sid") : def.get("db.sid");
        installParams.put("db.hostname", host);
        installParams.put("db.port", port);
        installParams.put("db.servicename", serviceName);
        installParams.put("db.sid", sid);
        //standalone static mode flag
        if (gatewayConf != null) {
        	if (isStandaloneMode) {
        		//calculate standalone mode static resource flag from gateway username
                String gatewayUser = gatewayConf.get("db.username");
	            if ("APEX_PUBLIC_USER".equals(gatewayUser)) {
	                installParams.put("standalone.skip.static.resources", "false");
	            } else {
	                installParams.put("standalone.skip.static.resources", "true");
	            }
        	}
        } else if (isStandaloneMode) {
        	installParams.put("standalone.skip.static.resources", "true");
        }
    }
        
    /**
     * Uses the same per-key fallback to "defaults". The message shows the service name when one is
     * present, and otherwise the SID. For example, an empty servicename with a set sid produces
     * DB_CONN_INFO2 with host, port and sid.
     */
    private String getDBConnInfo(Configurations existing, String confName) {
        String connInfo = null;
    	Configuration def = existing.get("defaults");
        Configuration conf = existing.get(confName);
        
    	String host = null;
        String port = null;
        String serviceName = null;
        String sid = null;
        
        if (conf != null) {
	        host = !NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) ? conf.get("db.hostname") : def.get("db.hostname");
	        port = !NullOrEmpty.nullOrEmpty(conf.get("db.port")) ? conf.get("db.port") : def.get("db.port");
	        serviceName = !NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) ? conf.get("db.servicename") : def.get("db.servicename");
	        sid = !NullOrEmpty.nullOrEmpty(conf.get("db.sid")) ? conf.get("db.sid") : def.get("db.sid");    
	    } else {
	    	host = def.get("db.hostname");
	        port = def.get("db.port");
	        serviceName = def.get("db.servicename");
	        sid = def.get("db.sid");
	    }
	    
        if (!NullOrEmpty.nullOrEmpty(serviceName)) {
        	 connInfo = SetupMessages.format("DB_CONN_INFO1", host , port , serviceName);
        } else {
        	 connInfo =  SetupMessages.format("DB_CONN_INFO2", host , port , sid);
        }
       return connInfo;
    }

 
    private static final Log LOG = Log.get(MigrateV2.class);
    private final MutableConfigurations confs;
    private final Path war;
}
