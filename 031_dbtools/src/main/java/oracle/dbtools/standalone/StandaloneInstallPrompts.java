/*
 * Asks on a console whether to run in standalone mode. If so, it collects the protocol, ports,
 * HTTPS host and certificate paths, APEX image location, context path and document root as
 * standalone.* settings. Defaults come from the caller's defaultSettings, read for its config
 * folder and gateway.user, and from the global configuration loaded from that folder, whose
 * existing values are offered as prompt defaults. promptStandalone drives the sequence and merges
 * each helper's map into one immutable result. Instances come only from Builder, which rejects a
 * null console and replaces null defaults with an empty map.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class StandaloneInstallPrompts {

    private final CommandConsole console;
    private final Log log;
    /**
     * Never null once built. Only the config and gateway.user keys are read from it.
     */
    private final Map<String, String> defaultSettings;

    private StandaloneInstallPrompts( CommandConsole console, Log log,
            Map<String, String> defaultSettings ) {
        this.console = console;
        this.log = log;
        this.defaultSettings = defaultSettings;
    }

    /**
     * Prints the stack trace and rethrows, so the caller still receives the original exception.
     */
    public Map<String, String> standaloneInstallPrompts() throws IOException {
        try {
            return promptStandalone();
        } catch ( Exception e ) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Choices are compared with the string each option prompt returns. CHOICE_STANDALONE_MODE and
     * CHOICE_HTTP share a value but are tested against different prompts, as are CHOICE_HTTPS and
     * CHOICE_PROVIDED_SSL_CERT.
     */
    private static final String CHOICE_STANDALONE_MODE = "1";
    private static final String CHOICE_HTTP = "1";
    private static final String CHOICE_HTTPS = "2";
    private static final String CHOICE_PROVIDED_SSL_CERT = "2";
    private static final String DEFAULT_APEX_IMAGE_CONTEXT = "/i";
    /**
     * Relative to the config folder; getDocRoot resolves it there.
     */
    private static final String DEFAULT_DOC_ROOT = "global/doc_root";
    private static final int MAX_PORT_NUMBER = 65535;

    private Map<String, String> promptStandalone() throws IOException {
        ImmutableMap.Builder<String, String> settings = Immutables.maps()
                .builder();
        String choice = STANDALONE_MODE_PROMPT.prompt( console );
        // The map attached to the chosen option holds standalone.mode. It is added first but
        // reaches the caller only when standalone mode was chosen, because any other choice
        // returns an empty map.
        Map<String, String> standalonMap = STANDALONE_MODE_PROMPT
                .getOptionSettings( choice );
        settings.add( standalonMap );
        if ( CHOICE_STANDALONE_MODE.equals( choice ) ) {
            // May be null when no config folder was given. Every getDefaultValue lookup then
            // yields null, and the built-in defaults below apply.
            Configuration globalSettings = getGlobalSettings();
            Map<String, String> protocolCertMap = promptProtocolCert(
                    globalSettings );
            Map<String, String> apexMap = promptApex( globalSettings );
            settings.add( protocolCertMap ).add( apexMap );
            String configuredContextPath = getDefaultValue( globalSettings,
                    "standalone.context.path" );
            // A context path of "/" followed by the product abbreviation is written only when the
            // global configuration has none. An existing value is left out of the result.
            if ( configuredContextPath == null ) {
                String contextPath = "/"
                        + Version.INSTANCE.getProductAbbreviation();
                settings.add( "standalone.context.path",
                        contextPath );

            }
            String configuredDocRoot = getDefaultValue( globalSettings,
                    "standalone.doc.root" );
            // A document root is proposed only when none is configured, and it is skipped when
            // getDocRoot finds no config entry.
            if ( configuredDocRoot == null ) {
                String docRoot = getDocRoot( globalSettings );
                if ( docRoot != null ) {
                    settings.add( "standalone.doc.root",
                            docRoot );
                }
            }
            return settings.build();
        } else {
            return Maps.empty();
        }
    }

    /**
     * Resolves DEFAULT_DOC_ROOT against the config folder, so a config of /srv/conf gives
     * /srv/conf/global/doc_root. An existing path is returned as its real path. If resolving
     * fails, or the path does not exist, the unresolved path is returned. Null means there is no
     * config entry.
     */
    private String getDocRoot( Configuration globalSettings )
            throws IOException {
        String config = getDefaultSettings().get( "config" );
        if ( config != null ) {
            Path configPath = Paths.get( config );
            Path docRootPath = configPath
                    .resolve( DEFAULT_DOC_ROOT );
            if ( Files.exists( docRootPath ) ) {
                try {
                    return docRootPath.toRealPath().toString();
                } catch ( IOException e ) {
                    log.fine( e );
                    return docRootPath.toString();
                }
            }
            return docRootPath.toString();
        } else {
            return null;
        }
    }

    private Map<String, String> promptProtocolCert(
            Configuration globalSettings ) throws IOException {
        ImmutableMap.Builder<String, String> settings = Immutables.maps()
                .builder();
        // An answer matching neither choice yields an empty map, so no port or certificate
        // settings are written.
        String choice = PROTOCOL_PROMPT.prompt( console );
        if ( CHOICE_HTTP.equals( choice ) ) {
            Map<String, String> httpPortMap = promptHttpPort( globalSettings );
            settings.add( httpPortMap );
        } else if ( CHOICE_HTTPS.equals( choice ) ) {
            Map<String, String> httpsPortMap = promptHttpsPort( globalSettings );
            // The HTTPS branch asks for the port, then the host name, then the certificate, and
            // merges all three maps.
            Map<String, String> sslHostNameMap = promptHttpsHostName(
                    globalSettings );
            Map<String, String> sslCertMap = promptSSLCertificate(
                    globalSettings );
            settings.add( httpsPortMap ).add( sslHostNameMap )
                    .add( sslCertMap );
        }
        return settings.build();
    }

    private Configuration getGlobalSettings() throws IOException {
        String configLoc = getDefaultSettings().get( "config" );
        // A missing or empty config entry means there is no global configuration, and callers fall
        // back to built-in defaults.
        if ( NullOrEmpty.nullOrEmpty( configLoc ) ) {
            return null;
        }
        Path configPath = Paths.get( configLoc );
        Configuration globalSettings = new LocalConfiguration( log,
                configPath );
        return globalSettings;
    }

    private Map<String, String> promptHttpPort( Configuration globalSettings )
            throws IOException {
        String defaultHttpPort = getDefaultValue( globalSettings,
                "standalone.http.port" );
        // When the global configuration has no value, the default comes from the
        // standalone.http.port setting definition. The cast expects that default to be an Integer.
        if ( NullOrEmpty.nullOrEmpty( defaultHttpPort ) ) {
            // Fall back to the integer default value of the configuration setting.
            Integer port = (Integer) ( StandaloneSettings.settings()
                    .get( "standalone.http.port" )
                    .defaultValue() );
            defaultHttpPort = port.toString();
        }

        String httpPort = promptPortNumber( HTTP_PORT_PROMPT, defaultHttpPort );
        return Immutables.maps().builder().add( "standalone.http.port", httpPort )
                .build();
    }

    /**
     * Returns null when there is no global configuration or when it lacks the key.
     */
    private String getDefaultValue( Configuration globalSettings,
            String settingKey ) {
        String defaultValue;
        defaultValue = null;
        if ( globalSettings != null ) {
            defaultValue = globalSettings.get( settingKey );
        }
        return defaultValue;
    }

    private Map<String, String> promptHttpsPort( Configuration globalSettings )
            throws IOException {
        String defaultHttpsPort = getDefaultValue( globalSettings,
                "standalone.https.port" );
        if ( NullOrEmpty.nullOrEmpty( defaultHttpsPort ) ) {
            // Fall back to the integer default value of the configuration setting.
            Integer port = (Integer) ( StandaloneSettings.settings()
                    .get( "standalone.https.port" )
                    .defaultValue() );
            // Same fallback as the HTTP port, taken from the standalone.https.port definition.
            defaultHttpsPort = port.toString();
        }
        String httpsPort = promptPortNumber( HTTP_PORTS_PROMPT,
                defaultHttpsPort );
        return Immutables.maps().builder()
                .add( "standalone.https.port", httpsPort )
                .build();
    }

    private Map<String, String> promptHttpsHostName(
            Configuration globalSettings ) throws IOException {
        String defaultHostName = getDefaultValue( globalSettings,
                "standalone.https.host" );
        // The default may be null when no host is configured. The answer is stored as typed.
        String httpsHostName = SSL_HOSTNAME_PROMPT.prompt( console, defaultHostName );
        return Immutables.maps().builder()
                .add( "standalone.https.host", httpsHostName )
                .build();
    }

    private Map<String, String> promptSSLCertificate(
            Configuration globalSettings ) throws IOException {
        String choice = SSL_CERTIFICATE_PROMPT.prompt( console );
        // Only a user-supplied certificate stores paths. The self-signed choice returns an empty
        // map and writes no certificate settings.
        if ( CHOICE_PROVIDED_SSL_CERT.equals( choice ) ) {
            String defaultSslCertPath = getDefaultValue( globalSettings,
                    "standalone.https.cert" );
            String sslCertPath = SSL_CERT_PATH_PROMPT.prompt( console, defaultSslCertPath );
            String defaultSslCertPathKey = getDefaultValue( globalSettings,
                    "standalone.https.cert.key" );
            String sslCertPathKey = SSL_CERT_KEY_PATH_PROMPT
                    .prompt( console, defaultSslCertPathKey );
            return Immutables.maps().builder()
                    .add( "standalone.https.cert", sslCertPath )
                    .add( "standalone.https.cert.key",
                            sslCertPathKey )
                    .build();
        } else {
            return Maps.empty();
        }
    }

    private Map<String, String> promptApex( Configuration globalSettings ) throws IOException {
        // APEX image settings are asked for only when the gateway user in defaults is
        // APEX_PUBLIC_USER. The static context path is then set to DEFAULT_APEX_IMAGE_CONTEXT
        // without a prompt.
        String pubUser = getDefaultSettings().get( "gateway.user" );
        if ( "APEX_PUBLIC_USER".equals( pubUser ) ) {
            String defaultApexImagesLoc = getDefaultValue(globalSettings, "standalone.static.path");
            String apexImagesLocation = APEX_IMAGES_PROMPT.prompt( console,
                    defaultApexImagesLoc );

            return Immutables.maps().builder()
                    .add( "standalone.static.path",
                            apexImagesLocation )
                    .add( "standalone.static.context.path",
                            DEFAULT_APEX_IMAGE_CONTEXT )
                    .build();
        } else {
            return Maps.empty();
        }
    }

    /**
     * Re-prompts until the answer parses as an int from 1 to MAX_PORT_NUMBER. Answers of 0 or
     * 70000 print ERR_PORT_NUMBER, and text such as 80a also logs a warning. The accepted string
     * is returned exactly as typed, so 08080 passes and keeps its leading zero.
     */
    private String promptPortNumber( oracle.dbtools.cmdline.Prompt portPrompt,
            String defaultValue ) throws IOException {
        String portValue = null;
        boolean valid = false;
        while ( !valid ) {
            portValue = portPrompt.prompt( console, defaultValue );
            try {
                int portNumber = Integer.parseInt( portValue );
                if ( portNumber <= 0 || portNumber > MAX_PORT_NUMBER ) {
                    console.println( StandaloneMessages
                            .from( "ERR_PORT_NUMBER" ) );
                } else {
                    valid = true;
                }
            } catch ( NumberFormatException e ) {
                log.warning( e.getLocalizedMessage() );
                console.println(
                        StandaloneMessages.from( "ERR_PORT_NUMBER" ) );
            }
        }

        return portValue;
    }

    private Map<String, String> getDefaultSettings() {
        return defaultSettings;
    }

    private static final Prompt APEX_IMAGES_PROMPT = Prompt.builder()
            .instruction( StandaloneMessages.from( "PROMPT_APEX_IMAGES" ) )
            .build();

    private static final Prompt HTTP_PORT_PROMPT = Prompt.builder()
            .instruction( StandaloneMessages.from( "PROMPT_HTTP_PORT" ) )
            .build();

    private static final Prompt HTTP_PORTS_PROMPT = Prompt.builder()
            .instruction( StandaloneMessages.from( "PROMPT_HTTPS_PORT" ) )
            .build();

    private static final Prompt PROTOCOL_PROMPT = Prompt.builder()
            .headingInstruction( StandaloneMessages.from( "PROMPT_PROTOCOL" ) )
            .addOption( StandaloneMessages.from( "OPTION_HTTP" ) )
            .addOption( StandaloneMessages.from( "OPTION_HTTPS" ) )
            .build();

    private static final Prompt SSL_CERTIFICATE_PROMPT = Prompt.builder()
            .headingInstruction(
                    StandaloneMessages.from("PROMPT_CERTIFICATE_TYPE"))
            .addOption(
                    StandaloneMessages.from("OPTION_SELF_SIGNED_CERT"))
            .addOption(
                    StandaloneMessages.from("OPTION_MY_SSL_CERT"))
            .build();

    private static final Prompt SSL_CERT_PATH_PROMPT = Prompt.builder()
            .instruction(StandaloneMessages.from("PROMPT_SSL_CERT")).build();

    private static final Prompt SSL_CERT_KEY_PATH_PROMPT = Prompt.builder()
            .instruction(StandaloneMessages.from("PROMPT_SSL_CERT_KEY"))
            .build();

    private static final Prompt SSL_HOSTNAME_PROMPT = Prompt.builder()
            .instruction(StandaloneMessages.from("PROMPT_SSL_HOST")).build();

    /**
     * Each option carries a standalone.mode value, which getOptionSettings returns for the chosen
     * answer: true for starting standalone and false for exit.
     */
    private static final Prompt STANDALONE_MODE_PROMPT = Prompt.builder()
            .headingInstruction(StandaloneMessages.from("PROMPT_STANDALONE_MODE"))
            .addOption(StandaloneMessages.from("OPTION_START_STANDALONE"), "standalone.mode","true")
            .addOption(StandaloneMessages.from("OPTION_EXIT"), "standalone.mode","false")
            .build();

    /**
     * Rejects a null console with an IOException up front; the log is not checked.
     */
    public static Builder builder( CommandConsole console, Log log )
            throws IOException {
        if ( console == null ) {
            throw new IOException( "The console cannot be null." );
        }
        return new Builder( console, log );
    }

    public static class Builder {
        private Map<String, String> defaultSettings;
        private final CommandConsole console;
        private final Log log;

        Builder( CommandConsole console, Log log ) {
            this.console = console;
            this.log = log;
        }

        /**
         * A Builder can be built without defaultValues. Lookups then find nothing, and no config
         * folder is used.
         */
        public StandaloneInstallPrompts build() {
            if ( defaultSettings == null ) {
                defaultSettings = Maps.empty();
            }
            return new StandaloneInstallPrompts( console, log, defaultSettings );
        }

        public Builder defaultValues( Map<String, String> defaultSettings ) {
            // Stores the caller's map itself, not a copy.
            this.defaultSettings = defaultSettings;
            return this;
        }
    }
}
