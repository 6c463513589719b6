package oracle.dbtools.installer.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.legacy.LegacyInstaller;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs the installer from a map of parameter names to values; the log is injected.
 */
public class Installation {

    
    private final Log log;

    @Inject
    public Installation(final Log log) {
        this.log = log;
    }
    
    /**
     * Run the installer with the given parameters.
     * 
     * @param params  parameter map
     * @throws Exception
     *             when error during the installation process
     */
    public void installer(final Map<String, String> params) throws Exception {
        // A null or empty map returns at once, without logging anything.
        if (NullOrEmpty.nullOrEmpty(params)) {
            // No parameters, nothing to do
            return;
        }
        // The user's home directory is the path handed to LegacyInstaller.process.
        String home = System.getProperty("user.home");
        // placeholder path handed to the installer
        Path bogusWar = Paths.get(home);
        // ensure the set of default parameter and values for the installation process are in place
        Map<String, String> installParams = getInstallParameters(params);
        // The "installer" entry selects the action. A missing or empty value only logs a warning.
        String installType = installParams.get("installer");
        if (!NullOrEmpty.nullOrEmpty(installType)) {
            // Exact, case-sensitive match against INSTALL_PROCESSING_TYPE. Only "none" logs the
            // product version; "skip" and any other unlisted value do nothing.
            if (INSTALL_PROCESSING_TYPE.contains(installType)) {
                LegacyInstaller.process(bogusWar, installParams);                
            } else if (!installType.equals("skip") && "none".equals(installType)) {
                // report the product version without running the installer
                this.log.info(SetupMessages.format("SCHEMA_VERSION", installParams.get("product.name"), installParams.get("product.version")));
            }
        } else {
        		this.log.warning("The installation type is missing."); 
        }        
    }
    
    /**
     * Process the parameters and set up the defaults
     * 
     * @param params client's passed parameters
     * @return Map of default parameter set
     */
    private Map<String,String> getInstallParameters(final Map<String,String> params) {
    	// The default is put first and the caller's entries are copied after it, so a caller value
    	// replaces it. For example, use.oraclescript.param=TRUE in params gives TRUE here. The
    	// LinkedHashMap keeps this key first, then the caller's iteration order.
    	Map<String,String> parameters = new LinkedHashMap<String,String>();
    	parameters.put("use.oraclescript.param", "FALSE");
		for (String key : params.keySet()) {
	    	parameters.put(key, params.get(key));
		}
    	return parameters;
    }

 
    //
    // Constants (PRIVATE)
    //
    private static final Set<String> INSTALL_PROCESSING_TYPE = Immutables.<String> sets().builder()
        .add(Iterables.iterable("cdb.install", "cdb.upgrade", "cdb.uninstall", "cdb.validate", 
        		"cdb.migrate", "install", "upgrade", "uninstall", "validate"))
        .build();


}
