/*
 * Loads settings from a configuration folder and serves reads from a view built once at
 * construction. That view is global/settings.xml if it exists, else defaults.xml, else empty, with
 * any overrides applied on top and wrapped by WalletAdaptor when a wallet is given. set and remove
 * re-read the global file, change one entry and write it back without touching the in-memory view,
 * so this instance keeps returning the values it was built with. Writes always target the global
 * file, even when the legacy file was the one read.
 */
package oracle.dbtools.conf.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.WalletAdaptor;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class LocalConfiguration implements Configuration {

    private final Configuration conf;
    private final Path path;
    /**
     * Always the global settings path and the target of every write, whether or not the file
     * exists yet.
     */
    private final Path settings;

    private static final String GLOBAL_CONF_PATH = "global/settings.xml";
    private static final String LEGACY_CONF_PATH = "defaults.xml";

    public LocalConfiguration(Log log, Path confFolder) throws IOException {
        // No wallet and no overrides, so reads come from the settings file alone.
        this(log, confFolder, (Wallet) null, Collections.<String, String> emptyMap());
    }

    public LocalConfiguration(Log log, Path confFolder, Wallet wallet,
                              Map<String, String> overrides) throws IOException {
        Path path = null;
        settings = confFolder.resolve(GLOBAL_CONF_PATH);
        if (Files.exists(settings)) {
            path = settings;
        }
        else {
            // fall back to the legacy settings file
            Path legacySettings = confFolder.resolve(LEGACY_CONF_PATH);
            if (Files.exists(legacySettings)) {
                path = legacySettings;
            }
            else {
                // The folder's existence only chooses the log level and message; neither case
                // throws, and the view stays empty.
                if (Files.exists(confFolder)) {
                    log.finer(MessageFormat
                            .format("No global settings file exists, neither {0} or {1} exist",
                                    settings.toAbsolutePath().toString(),
                                    legacySettings.toAbsolutePath()));
                }
                else {
                    log.fine(MessageFormat.format("The specified configuration folder: {0}, does not exist",
                                                  confFolder.toAbsolutePath()));
                }
            }
        }
        // A read failure raises IOException out of the constructor.
        ConfigurationMap explicit = (path == null) ? ConfigurationMap.empty()
                : ConfigurationMap.read(path);
        // Overrides are added after the file's entries and applied only when the map is non-empty.
        ConfigurationMap conf = overrides.isEmpty() ? explicit : explicit.modify().add(overrides)
                .build();
        // With a null wallet, WalletAdaptor.from returns the map itself.
        this.conf = WalletAdaptor.from(log, conf, wallet);
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing follow the in-memory view, not the folder or path.
        return conf.equals(obj);
    }

    @Override
    public String get(String name) {
        return conf.get(name);
    }

    @Override
    public String get(String name, String defaultValue) {
        return conf.get(name, defaultValue);
    }

    @Override
    public String getPassword(String name) {
        return conf.getPassword(name);
    }

    @Override
    public int hashCode() {
        return conf.hashCode();
    }

    @Override
    public Iterable<String> propertyNames() {
        return conf.propertyNames();
    }

    public void remove(String name) throws IOException {
        // Reads the file afresh instead of using the in-memory view, so overrides and wallet
        // values are never written back.
        ConfigurationMap conf = ConfigurationMap.read(settings);
        ConfigurationMap modified = conf.modify().remove(name).build();
        write(modified);
    }

    public void set(String name, String value) throws IOException {
        ConfigurationMap conf = ConfigurationMap.read(settings);
        ConfigurationMap modified = conf.modify().add(name, value).build();
        write(modified);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LocalConfiguration [path=");
        // Shows the file actually read, which is null when no settings file was found.
        builder.append(path);
        builder.append(", conf=");
        builder.append(conf);
        builder.append("]");
        return builder.toString();
    }

    private void write(ConfigurationMap conf) throws IOException {
        // Creates the parent folder first, so the first write works in a fresh configuration
        // folder; both streams are closed by try-with-resources even when copying fails.
        oracle.dbtools.common.util.Files.mkdirs(settings.getParent());
        try (OutputStream out = oracle.dbtools.common.util.Files.outputStream(settings)) {
            try (InputStream in = conf.asInputStream()) {
                IOStreamsProvider.getInstance().copy(in, out);
            }
        }
    }

}
