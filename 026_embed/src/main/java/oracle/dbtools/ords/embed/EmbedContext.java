/*
 * Gives the embedded runtime its clock, file system, environment variables, properties and locale.
 * Path lookup goes through fileSystem() and the locale preference is built from locale(), so
 * overriding those two methods changes the derived behaviour too.
 */
package oracle.dbtools.ords.embed;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.plugin.api.i18n.LocalePreference;

public interface EmbedContext {

    /**
     * Access to the clock.
     *
     * @return clock
     */
    public Clock clock();

    /**
     * File system used to resolve paths.
     *
     * @return file system, or {@code null} if none is available
     */
    public FileSystem fileSystem();

    public Map<String, String> getenv();

    public default Path getPath(String first, String... more) {
        // Returns null rather than throwing when first is null or no file system is available;
        // otherwise it asks the file system for the path.
        return first == null || fileSystem() == null ? null : fileSystem().getPath(first, more);
    }

    public default Path getPath(URI uri) {
        // Resolves through the file system's provider, so the URI scheme must be one that provider
        // handles; returns null with no file system.
        return fileSystem() == null ? null : fileSystem().provider().getPath(uri);
    }

    public Properties getProperties();

    public default Locale locale() {
        return Locale.ENGLISH;
    }

    // Single-entry preference built from locale()
    public default LocalePreference localePreference() {
        return new LocalePreference() {

            @Override
            public Locale firstPreference() {
                // Calls locale() on every access instead of capturing it, so the preference
                // follows any change in locale().
                return locale();
            }

            @Override
            public Iterator<Locale> iterator() {
                return Arrays.asList(locale()).iterator();
            }
        };
    }
}
