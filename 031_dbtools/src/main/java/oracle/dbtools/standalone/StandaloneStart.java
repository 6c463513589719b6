/*
 * Turns global configuration and command-line options into one Properties object keyed by legacy
 * setting names, then starts the standalone server with those properties and waits for it to stop.
 * Call setup first, because its result is the props argument that start expects. setup copies each
 * known setting, fills in a document-root default taken from the config directory, and chooses
 * either an HTTPS port or a plain port. Options written after that loop replace global values
 * stored under the same names. start puts the shared log, sink, level, clock and context into an
 * injectable set.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;

public class StandaloneStart {
    private final Log log;
    
    public StandaloneStart(Log log) {
        this.log = log;
    }

    /**
     * A null value returns early, so an option that was not given keeps any value already stored
     * under that name.
     */
    private <T> void configure(Properties props, String name, T value) {
        if (value == null)
            return;
        props.setProperty(name, PrimitiveTypes.string(value));
    }

    public Properties setup(Configuration globalSettings, Properties options) {
        // The doc-root default depends on the config option, so it is worked out before the loop
        // that uses it.
        String defaultDocRoot = options == null ? null : getDefaultDocRoot(options);
        
        Properties props = new Properties();
        for (Map.Entry<String, ConfigurationSetting> setting : StandaloneSettings.settings().entrySet()) {
            String name = setting.getKey();
            // The HTTPS port is skipped here because the port logic below decides whether it is
            // used at all.
            if ("standalone.https.port".equals(name)) // Special handling
                continue;
            String legacyName = StandaloneSettings.legacySettingName(name);
            String defaultValue = "standalone.doc.root".equals(name) ? defaultDocRoot : PrimitiveTypes.string(setting.getValue().defaultValue());
            // Setting names are looked up as they are, and the result is stored under the legacy
            // name.
            String value = globalSettings.get(name, defaultValue);
            if (value != null) {
                props.setProperty(legacyName, value);
                log.fine("props name=" + name + " legacyName=" + legacyName + " value=" + value);
            }
        }
        
        // The host of a self-signed certificate has no legacy setting; it is copied under ssl.host.
        configure(props, "ssl.host", globalSettings.get("standalone.https.host"));

        // With port=8443 and secure=true, httpsPort becomes 8443. With port=8080 and no secure
        // option, httpsPort stays null. With no port option, httpsPort comes from the global
        // standalone.https.port.
        String port = options == null ? null : options.getProperty("port");
        boolean secure = options == null ? false : Boolean.valueOf(options.getProperty("secure"));
        String httpsPort = null;
    
        if (port != null) {
            if (secure)
                httpsPort = port;
        } else { 
            httpsPort = globalSettings.get("standalone.https.port");
        }
        
        // If HTTPS port is not null, then enable HTTPS only
        boolean useHttps = httpsPort != null;

        if (useHttps) {
            // Removing the other port key leaves at most one of jetty.port and jetty.secure.port
            // in props.
            configure(props, "jetty.secure.port", httpsPort);
            props.remove("jetty.port");
        } else {
            // If port is null, nothing is written, and props keeps whatever jetty.port the
            // settings loop stored.
            configure(props, "jetty.port", port);
            props.remove("jetty.secure.port");
        }
        
        // Command line options overriding standalone defaults
        if (options != null) {
            // These run after the settings loop, so each non-null option replaces the global value
            // under the same name.
            String certPath = options.getProperty("certificate");
            String keyPath = options.getProperty("key");
            String apexImagesPath = options.getProperty("apex-images");
            String apexImagesContextPath = options.getProperty("apex-images-context-path");
            String contextPath = options.getProperty("context-path");
            String docRoot = options.getProperty("document-root");
            String ipAddresses = options.getProperty("ip-addresses");
    
            configure(props, "ssl.cert", certPath);
            configure(props, "ssl.cert.key", keyPath);
            configure(props, "standalone.static.path", apexImagesPath);
            configure(props, "standalone.static.context.path", apexImagesContextPath);
            configure(props, "standalone.context.path", contextPath);
            configure(props, "standalone.doc.root", docRoot);
            configure(props, "standalone.binds", ipAddresses);
        }
        
        return props;
    }

    /**
     * Starts the standalone server with the given config context, using the given properties as initialization properties.
     */
    public void start(LogSink sink, Level level, SystemState system, ConfigurationContext configurationContext, Properties props) throws IOException {
        Instances injectable = Instances.builder().set(Log.class, log).
                set(LogSink.class, sink).
                set(Level.class,  level).
                set(Clock.class, system.clock()).
                set(ConfigurationContext.class, configurationContext).
                set(SystemState.class, system).
                build();
        StandaloneConfiguration serverConfiguration = StandaloneServer.newServer().
                log(log).
                requireConfiguration(true).injectableInstances(injectable).
                using(configurationContext, props).
                build();
        
        // join blocks until the server stops, and try-with-resources then closes it.
        try (StandaloneServer server = serverConfiguration.start()) { 
            server.join();
        } catch (PortInUseException e) {
            log.severe(e.getMessage());
            log.finest(e);
        } catch (StandaloneException e) {
            log.severe(e);
        }    
    }    

    private static final String DEFAULT_DOC_ROOT = "global/doc_root";

    /**
     * With config=/opt/conf, this gives /opt/conf/global/doc_root, or its real path if that path
     * exists.
     */
    private String getDefaultDocRoot(Properties options) {
        String config = options == null ? null : options.getProperty("config");
        
        if (config != null) {
            Path configPath = Paths.get(config);
            return realPath(configPath.resolve(DEFAULT_DOC_ROOT)).toString();
        }
        
        return null;
    }

    /**
     * Returns the path unchanged if it does not exist, or if toRealPath fails; that failure is
     * logged at fine.
     */
    private Path realPath(Path path) {
        if (Files.exists(path)) {
            try {
                return path.toRealPath();
            } catch (IOException e) {
                log.fine(e);
                return path;
            }
        }
        
        return path;
    }
    
    public static Builder builder(Log log) throws IOException {
        return new Builder(log);
    }
    
    /**
     * Holds only the log, which build hands to a new StandaloneStart.
     */
    public static class Builder {
        private final Log log;
        
        Builder(Log log) {
            this.log = log;
        }
        
        public StandaloneStart build() {
            return new StandaloneStart(log);
        }
        
    }

}
