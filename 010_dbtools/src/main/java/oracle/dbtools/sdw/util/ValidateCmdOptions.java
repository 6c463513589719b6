/*
 * Checks the SDW feature command line options for one contradiction: feature-sdw set to true while
 * feature-db-api or feature-rest-enabled-sql is set to false. Values are lowercased first, so the
 * check ignores case, and options that are absent count as empty. A conflict is logged as severe,
 * naming the options that conflict, and the method returns false.
 */
package oracle.dbtools.sdw.util;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.sdw.installer.SDWInstallMessages;

public class ValidateCmdOptions {

	private final static String DASHES = "--";
	private final static String SPACE = " ";
	private final Map<String, String> cmdLineOptions;
	private final Log log;	

	private ValidateCmdOptions(Log log, Map<String, String> cmdLineOptions) {
		this.log = log;
		this.cmdLineOptions = cmdLineOptions;
	}
	
	public boolean isValidOptions() throws Exception {
		
		// Missing options become empty strings, so the equals checks below need no null handling.
		String featureSdw = (cmdLineOptions.get(SDWInstallOptions.FEATURE_SDW) != null) 
				? cmdLineOptions.get(SDWInstallOptions.FEATURE_SDW).toLowerCase() 
				: "";
		String featureDbApi = (cmdLineOptions.get(SDWInstallOptions.FEATURE_DB_API) != null) 
				? cmdLineOptions.get(SDWInstallOptions.FEATURE_DB_API).toLowerCase() 
				: "";
		String featureRestEnableSql = (cmdLineOptions.get(SDWInstallOptions.FEATURE_RESTENABLE_SQL) != null) 
				? cmdLineOptions.get(SDWInstallOptions.FEATURE_RESTENABLE_SQL).toLowerCase() 
				: "";

        // ensure feature-sdw does not conflict with feature-db-api or feature-rest-enabled-sql
        
        if ("true".equals(featureSdw) 
        		&& ("false".equals(featureDbApi)
        				||
        			"false".equals(featureRestEnableSql)))  
        {
        	// Only the options set to false are listed, in --name value form. For example, when
        	// both are false the message lists --feature-db-api false --feature-rest-enabled-sql
        	// false.
        	final StringBuilder sb = new StringBuilder();
        	
        	if ("false".equals(featureDbApi))
        	{
        		sb.append(DASHES).append(SDWInstallOptions.FEATURE_DB_API).append(SPACE).append("false");
        	}
        	if ("false".equals(featureRestEnableSql))
        	{
        		// A space is added only when the first option was already written.
        		if (sb.length() > 0)
        		{
        			sb.append(SPACE);
        		}
        		sb.append(DASHES).append(SDWInstallOptions.FEATURE_RESTENABLE_SQL).append(SPACE).append("false");
        	}
    		log.severe(SDWInstallMessages.format("ERR_CMD_OPTIONS_INVALID", sb.toString()));

    		return false;
        }
		// Every other combination passes, including values that are neither true nor false.
		return true;
	}

    public static Builder builder(Log log) throws IOException {
        return new Builder(log);
    }

    public static class Builder {
    	
        private Map<String, String> cmdLineOptions;
        private final Log log;

        Builder(Log log)
        {
        	this.log = log;
        }
        
        public ValidateCmdOptions build()
        {
            if (cmdLineOptions == null)
            {
            	// A null map is replaced by an empty one, so isValidOptions can call get without a
            	// NullPointerException.
            	cmdLineOptions = Maps.empty();
            }
            return new ValidateCmdOptions(log,cmdLineOptions);
        }

        public Builder options(Map<String, String> cliOptions)
        {
            this.cmdLineOptions = cliOptions;
            return this;
        }
    }	
}
