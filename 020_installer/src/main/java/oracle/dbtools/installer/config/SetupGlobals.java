/*
 * Writes the "security.verifySSL" input parameter into the "defaults" configuration. A static
 * entry point creates an instance and delegates to it. The value is applied only when it is
 * exactly "true" or "false"; otherwise the initial configurations are returned unchanged. When it
 * is applied, a builder seeded from the initial configurations receives the setting, and the
 * result is stored as the "defaults" configuration.
 */
package oracle.dbtools.installer.config;

import java.util.Map;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Console;

public class SetupGlobals {
  
  private static final String TRUE = "true";
  private static final String FALSE = "false";
  
  /**
   * The console, app name and silent flag are passed through but are not used by the logic below.
   */
  public static Configurations globalsConf( Console console, 
                                            Configurations initialConfigurations, 
                                            String appName,
                                            Map<String, String> inputParameters,
                                            boolean silent) throws InstallerException {
    return new SetupGlobals ().globalConfig(console, initialConfigurations, appName, inputParameters, silent);
  }
  
  private Configurations globalConfig( Console console, 
                                       Configurations initialConfigurations, 
                                       String appName,
                                       Map<String, String> inputParameters,
                                       boolean silent ) throws InstallerException {

    
    ConfigurationBuilder builder = null;
    builder = ConfigurationBuilder.defaults(initialConfigurations);
    // An absent key yields null, which fails both comparisons, and so does any other case such as
    // "TRUE".
    String verifySSL = inputParameters.get("security.verifySSL");
    
    // Only an explicit "true" or "false" overrides the existing setting
    if ( (!TRUE.equals(verifySSL)) && (!FALSE.equals(verifySSL)) ){
      return initialConfigurations;
    }
    
    builder.add( "security.verifySSL", verifySSL );
    
    // For example, with verifySSL "false", the "defaults" configuration is rebuilt to carry
    // security.verifySSL=false.
    initialConfigurations = 
        ConfigurationsBuilder.builder (initialConfigurations).configuration ("defaults", builder.build());
    

    
    return initialConfigurations ; 
  }
}
