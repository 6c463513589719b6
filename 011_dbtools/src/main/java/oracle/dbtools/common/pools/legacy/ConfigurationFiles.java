/*
 * Stores named configurations as XML properties files under a folder that comes from injection or
 * from setup and that teardown clears. Every read and write goes through file and names, so while
 * the folder is null no configuration exists and get returns null. get reads defaults.xml first
 * and lays the named file's settings over it, then passes the merged pairs to
 * ConfigurationsBuilder. update first deletes the files of names that are no longer given, then
 * rewrites the file of each given configuration.
 */
package oracle.dbtools.common.pools.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The configurations of a configuration folder: {@code defaults.xml} and {@code conf/NAME.xml},
 * each a properties file in XML form. {@link #update(Configurations)} writes the given
 * configurations and removes the files of those no longer present.
 */
@Provides({ MutableConfigurations.class, ConfigurationsProvider.class })
public class ConfigurationFiles implements ConfigurationsProvider {

    // Built with no folder, so it reports no configurations unless setup assigns one.
    private static final ConfigurationFiles INSTANCE = new ConfigurationFiles(null);

    // Not final, because setup replaces it and teardown clears it.
    private Path folder;

    @Inject
    ConfigurationFiles(@Optional @Named("conf-folder") Path folder) {
        this.folder = folder;
    }

    public static ConfigurationFiles instance() {
        return INSTANCE;
    }

    @Override
    public void setup(InstanceLocator locator) {
        // When no folder is bound, getOrNull leaves the folder null, which replaces any folder
        // given to the constructor.
        folder = locator.select(TypeQualifier.named(Path.class, "conf-folder")).getOrNull();
    }

    @Override
    public void teardown() {
        folder = null;
    }

    @Override
    public Configuration get(String name) {
        Path file = file(name);
        if (file == null || !Files.exists(file)) {
            return null;
        }
        // a named configuration is read over defaults.xml, whose settings it inherits
        Properties props = DEFAULT.equals(name) || !exists(DEFAULT) ? new Properties() : properties(DEFAULT);
        // The named file's values override defaults with the same key; for example, defaults a=1,
        // b=2 and named b=3 give a=1, b=3.
        props.putAll(properties(name));
        // Holds each key followed by its value, so the array is twice the number of settings; the
        // TreeSet puts the keys in sorted order.
        String[] pairs = new String[props.size() * 2];
        int i = 0;
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            pairs[i++] = key;
            pairs[i++] = props.getProperty(key);
        }
        return ConfigurationsBuilder.builder().configuration(name, pairs).get(name);
    }

    private Properties properties(String name) {
        Path file = file(name);
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.loadFromXML(in);
        } catch (IOException e) {
            // Malformed XML arrives here as well, because InvalidPropertiesFormatException is an
            // IOException; the path is prefixed to the message.
            throw new IllegalStateException(file + ": " + e.getMessage(), e);
        }
        return props;
    }

    @Override
    public Configuration get(Object key) {
        // The key's text names the configuration, so a null key throws a NullPointerException.
        return get(key.toString());
    }

    @Override
    public boolean exists(String name) {
        Path file = file(name);
        return file != null && Files.exists(file);
    }

    @Override
    public Iterator<String> iterator() {
        return names().iterator();
    }

    @Override
    public int size() {
        return names().size();
    }

    @Override
    public synchronized void update(Configurations configurations) throws IOException {
        for (String name : names()) {
            if (!configurations.exists(name)) {
                Files.delete(file(name));
            }
        }
        for (String name : configurations) {
            Configuration conf = configurations.get(name);
            Properties props = new Properties();
            for (String key : conf.propertyNames()) {
                String value = conf.get(key);
                // Null values are skipped because Properties rejects null values.
                if (value != null) {
                    props.setProperty(key, value);
                }
            }
            Path file = file(name);
            // Creates the conf subfolder the first time a named configuration is written; if the
            // folder already exists, this does nothing.
            Files.createDirectories(file.getParent());
            // An existing file is truncated, so it ends up holding only the new settings.
            try (OutputStream out = Files.newOutputStream(file)) {
                props.storeToXML(out, null);
            }
        }
    }

    private TreeSet<String> names() {
        TreeSet<String> names = new TreeSet<>();
        if (folder == null) {
            return names;
        }
        if (Files.exists(folder.resolve(LegacyConfiguration.name(DEFAULT)))) {
            names.add(DEFAULT);
        }
        Path conf = folder.resolve(LegacyConfiguration.CONF_FOLDER);
        if (Files.isDirectory(conf)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(conf, LegacyConfiguration.IS_CONFIGURATION_FILE)) {
                for (Path file : files) {
                    String fileName = file.getFileName().toString();
                    // Strips the configuration file suffix, so the listed name is the one that
                    // file(name) resolves back to.
                    names.add(fileName.substring(0, fileName.length() - LegacyConfiguration.FILE_SUFFIX.length()));
                }
            } catch (IOException e) {
                // Rethrown unchecked because iterator and size cannot throw IOException.
                throw new IllegalStateException(conf + ": " + e.getMessage(), e);
            }
        }
        return names;
    }

    private Path file(String name) {
        // Null when there is no folder, and each caller checks for that.
        return folder == null ? null : folder.resolve(LegacyConfiguration.name(name));
    }
}
