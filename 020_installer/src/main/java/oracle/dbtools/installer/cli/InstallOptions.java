/*
 * Defines the install command's option names and groups them into fixed sets: every option,
 * connection options split by basic, TNS and custom-URL style, and PDB options. getOptions turns
 * the names into an InstallationOptions that pairs each name with a localized description and, for
 * some, a value type. Instances are created only through builder(installType) followed by
 * Builder.build(), which fixes the install type. That type is the only state, and it decides
 * whether the gateway, proxy-user and tablespace options are offered.
 */
package oracle.dbtools.installer.cli;

import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;

/**
 * Install Options
 * note the plugin API has a similar but different class - InstallationOptions, this class is Install Command specific
 * 
 *
 */
public class InstallOptions { 
    
    /**
     * The only instance state. It is set once by the private constructor and read only by
     * getOptions, where it selects whether the INSTALL-only options are registered.
     */
    private final InstallType installType;
    
    /**
     * Admin user option
     */
    public static final String ADMIN_USER_OPTION = "admin-user";

    /**
     * Apex min version option
     */
    public static final String APEX_IGNORE_MIN_VERSION = "apex-ignore-minimum-version";  

    /**
     * config
     */
    public static final String CONFIG = "config";
         
    /**
     * DB Only 
     */
    public static final String DB_ONLY_OPTION = "db-only";

    /**
     * DB Pool
     */
    public static final String DB_POOL_OPTION = "db-pool";

    /**
     * DB Custom URL
     */
    public static final String DB_CUSTOM_URL_OPTION = "db-custom-url";
    
    /**
     * DB Hostname
     */
    public static final String DB_HOSTNAME_OPTION = "db-hostname";
    
    /**
     * DB Port
     */
    public static final String DB_PORT_OPTION = "db-port";
    
    /**
     * DB Service name
     */
    public static final String DB_SERVICENAME_OPTION = "db-servicename";
    
    /**
     * DB SID
     */
    public static final String DB_SID_OPTION = "db-sid";
            
    /**
     * DB TNS Alias
     */
    public static final String DB_TNS_ALIAS_OPTION = "db-tns-alias";
    
    /**
     * DB TNS DIR
     */
    public static final String DB_TNS_DIR_OPTION = "db-tns-dir";

    /**
     * gateway user option
     */
    public static final String GATEWAY_USER_OPTION = "gateway-user"; 

    /**
     * gateway mode option
     */
    public static final String GATEWAY_MODE_OPTION = "gateway-mode"; 
    
    /**
     * global dbpool option
     */
    public static final String GLOBAL_DB_POOL_OPTION = "p";
    
    /**
     * Flag for interactive mode
     */
    public static final String GLOBAL_INTERACTIVE_OPTION = "i";
    
    /**
     * interactive option
     */
    public static final String INTERACTIVE_OPTION = "interactive";
    
    /**
     * Logging folder option
     */
    public static final String LOG_FOLDER_OPTION = "log-folder";

    
    /**
     * Local proxy user option
     */
    public static final String LOCAL_PROXY_USER_OPTION = "local-proxy-user";
    
    /**
     * pdb exclude option 
     */
    public static final String PDB_EXCLUDE_OPTION = "pdb-exclude";
    
    /**
     * readwrite all for pdb
     */
    public static final String PDB_OPEN_READWRITE_ALL_OPTION = "pdb-open-readwrite-all";

    
    /**
     * open readwrite for pdb
     */
    public static final String PDB_OPEN_READWRITE_OPTION = "pdb-open-readwrite";
    
    /**
     * skip closed pdb setup
     */
    public static final String PDB_SKIP_CLOSED_OPTION = "pdb-skip-closed";
    
    /**
     * skip readonly pdb setup
     */
    public static final String PDB_SKIP_READONLY_OPTION = "pdb-skip-readonly";
    
    /**
     * Proxy user option
     */
    public static final String PROXY_USER_OPTION = "proxy-user";

    /**
     * Proxy user tablespace option
     */
    public static final String PROXY_USER_TABLESPACE_OPTION = "proxy-user-tablespace";
    
    /**
     * Proxy User temp tablespace option
     */
    public static final String PROXY_USER_TEMP_TABLESPACE_OPTION = "proxy-user-temp-tablespace";
    
    /**
     * Schema tablespace option
     */
    public static final String SCHEMA_TABLESPACE_OPTION = "schema-tablespace";
    
    /**
     * Schema temp tablespace option
     */
    public static final String SCHEMA_TEMP_TABLESPACE_OPTION = "schema-temp-tablespace";

    /**
     * set of the options
     */
    public static final Set<String> OPTIONS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            ADMIN_USER_OPTION
                            ,APEX_IGNORE_MIN_VERSION
                            ,CONFIG
                            ,DB_CUSTOM_URL_OPTION
                            ,DB_HOSTNAME_OPTION
                            ,DB_ONLY_OPTION
                            ,DB_POOL_OPTION
                            ,DB_PORT_OPTION
                            ,DB_SERVICENAME_OPTION
                            ,DB_SID_OPTION
                            ,DB_TNS_ALIAS_OPTION
                            ,DB_TNS_DIR_OPTION
                            ,GATEWAY_USER_OPTION
                            ,GATEWAY_MODE_OPTION
                            ,GLOBAL_DB_POOL_OPTION
                            ,GLOBAL_INTERACTIVE_OPTION
                            ,INTERACTIVE_OPTION
                            ,LOCAL_PROXY_USER_OPTION
                            ,LOG_FOLDER_OPTION
                            ,PDB_EXCLUDE_OPTION
                            ,PDB_OPEN_READWRITE_ALL_OPTION
                            ,PDB_OPEN_READWRITE_OPTION
                            ,PDB_SKIP_CLOSED_OPTION
                            ,PDB_SKIP_READONLY_OPTION
                            ,PROXY_USER_OPTION
                            ,PROXY_USER_TABLESPACE_OPTION
                            ,PROXY_USER_TEMP_TABLESPACE_OPTION
                            ,SCHEMA_TABLESPACE_OPTION
                            ,SCHEMA_TEMP_TABLESPACE_OPTION)).build();
    
    /**
     * connection options
     */
    public static final Set<String> CONNECTION_OPTIONS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            DB_HOSTNAME_OPTION,
                            DB_PORT_OPTION,
                            DB_SERVICENAME_OPTION,
                            DB_SID_OPTION,
                            DB_TNS_ALIAS_OPTION,
                            DB_TNS_DIR_OPTION,
                            DB_CUSTOM_URL_OPTION)).build();
    
    /**
     * Basic options
     */
    public static final Set<String> BASIC_CONN_OPTIONS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            DB_HOSTNAME_OPTION,
                            DB_PORT_OPTION,
                            DB_SERVICENAME_OPTION,
                            DB_SID_OPTION)).build();

    /**
     * TNS options
     */
    public static final Set<String> TNS_CONN_OPTIONS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            DB_TNS_ALIAS_OPTION,
                            DB_TNS_DIR_OPTION)).build();
    
    /**
     * Custom URL options
     */
    public static final Set<String> CUSTOM_URL_CONN_OPTIONS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(DB_CUSTOM_URL_OPTION)).build();
    /**
     * Pdb specific options
     */
    public static final Set<String> PDB_OPTIONS = Immutables.<String>sets().builder()
            .add(
                    Iterables.iterable(
                            LOCAL_PROXY_USER_OPTION,
                            PDB_EXCLUDE_OPTION,
                            PDB_OPEN_READWRITE_ALL_OPTION,
                            PDB_OPEN_READWRITE_OPTION,
                            PDB_SKIP_CLOSED_OPTION,
                            PDB_SKIP_READONLY_OPTION)).build();
    
    
    
    /**
     * Private constructor for building the class
     * @param installType    The install type (install, upgrade...)
     */
    private InstallOptions( InstallType installType ) { 
        // The type is stored without checks. A null type is accepted here, and getOptions then
        // compares it unequal to INSTALL, so only the shared options are produced.
        this.installType = installType;
    }
    
    /**
     * 
     * @return the command options
     */
    public InstallationOptions getOptions() {
        // Each option call registers a name and a description looked up by message key. The
        // three-argument form also gives a value type: boolean.class for flags and Integer.class
        // for the port. The short forms "p" and "i" reuse the long forms' description keys, so
        // both spellings show the same help text. The 21 options in this chain are registered for
        // every install type.
        InstallationOptions.Builder installOptions = InstallationOptions.builder()
                .option(ADMIN_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_ADMIN_USER_OPTION"))
                .option(APEX_IGNORE_MIN_VERSION, InstallCommandLineMessages.from("DESCRIP_APEX_MIN_VERSION_OPTION"), boolean.class)
                .option(DB_ONLY_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_ONLY_OPTION"), boolean.class)
                .option(DB_POOL_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_POOL_OPTION"))
                .option(DB_CUSTOM_URL_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_CUSTOM_URL_OPTION"))
                .option(DB_HOSTNAME_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_HOSTNAME_OPTION"))
                .option(DB_PORT_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_PORT_OPTION"), Integer.class)
                .option(DB_SERVICENAME_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_SERVICENAME_OPTION"))
                .option(DB_SID_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_SID_OPTION"))
                .option(DB_TNS_ALIAS_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_TNS_ALIAS_OPTION"))
                .option(DB_TNS_DIR_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_TNS_DIR_OPTION"))
                .option(GLOBAL_DB_POOL_OPTION, InstallCommandLineMessages.from("DESCRIP_DB_POOL_OPTION"))
                .option(GLOBAL_INTERACTIVE_OPTION, InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"), boolean.class)
                .option(INTERACTIVE_OPTION, InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"), boolean.class)
                .option(LOCAL_PROXY_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOCAL_PROXY_USER_OPTION"), boolean.class)
                .option(LOG_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"))
                .option(PDB_EXCLUDE_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_EXCLUDE_OPTION"))
                .option(PDB_OPEN_READWRITE_ALL_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION"), boolean.class)
                .option(PDB_OPEN_READWRITE_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_OPEN_READWRITE_OPTION"))
                .option(PDB_SKIP_CLOSED_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_SKIP_CLOSED_OPTION"), boolean.class)
                .option(PDB_SKIP_READONLY_OPTION, InstallCommandLineMessages.from("DESCRIP_PDB_SKIP_READONLY_OPTION"), boolean.class);
        
        // Enum identity comparison. Only the INSTALL type adds the seven extra options below,
        // giving 28 registered options, while any other type, null included, gets the 21 from the
        // chain above.
        if ( this.installType == InstallType.INSTALL ) {
            // The results of these option calls are not reassigned. The code therefore relies on
            // option adding to the same builder held in installOptions, as the chain above does,
            // so that these options appear in the later build.
            installOptions
                .option(GATEWAY_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_GATEWAY_USER_OPTION"))
                .option(GATEWAY_MODE_OPTION, InstallCommandLineMessages.from("DESCRIP_GATEWAY_MODE_OPTION"))
                .option(PROXY_USER_OPTION, InstallCommandLineMessages.from("DESCRIP_PROXY_USER_OPTION"), boolean.class)
                .option(PROXY_USER_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_PROXY_USER_TABLESPACE_OPTION"))
                .option(PROXY_USER_TEMP_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_PROXY_USER_TEMP_TABLESPACE_OPTION"))
                .option(SCHEMA_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_SCHEMA_TABLESPACE_OPTION"))
                .option(SCHEMA_TEMP_TABLESPACE_OPTION, InstallCommandLineMessages.from("DESCRIP_SCHEMA_TEMP_TABLESPACE_OPTION"));
        }
        // Each call to getOptions starts its own chain from InstallationOptions.builder().
        // Repeated calls therefore build separate option sets, and nothing is cached on this
        // instance.
        return installOptions.build();
    }
    
    /**
     * 
     * @param installType  the install type (ex: install, upgrade..)
     * 
     * @return the builder
     */
    public static Builder builder( InstallType installType ) {
        // This is the public entry point for creating instances, because both the InstallOptions
        // constructor and the Builder constructor are not public. The type passed here is carried
        // unchanged into every InstallOptions the returned builder creates.
        return new Builder(installType);
    }
    
    /**
     * Builder
     *
     */
    public static class Builder {

        /**
         * The builder holds just the install type. It has no setters, so the type chosen in
         * builder(installType) is final for every object this builder produces.
         */
        private final InstallType installType;
        
        /**
         * @param installType  the install type
         * 
         */
        Builder( InstallType installType ) {
            // Package-private, so code outside this package must go through InstallOptions.builder
            // to get a Builder.
            this.installType = installType;
        }
        
        /**
         * @return the install options
         */
        public InstallOptions build( ) {
            // Each call creates a new InstallOptions with the same type, so one builder can be
            // reused to produce several equivalent instances.
            return new InstallOptions(installType);
        }
    }
}
