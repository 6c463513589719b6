package oracle.dbtools.common.install;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of earlier releases that are no longer supported, and so are not carried over when a
 * configuration is migrated.
 */
public abstract class ObsoleteSettings {

    private ObsoleteSettings() {
        // Utility class
    }

    /**
     * Obsolete settings of the global configuration.
     */
    public static final Set<String> OBSOLETE_SETTINGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "cache.caching", "cache.directory", "cache.duration", "cache.expiration", "cache.maxEntries",
            "cache.monitorInterval", "cache.procedureNameList", "cache.type", "apex.excel2collection",
            "apex.excel2collection.name", "apex.excel2collection.onecollection", "apex.excel2collection.size",
            "apex.excel2collection.useSheetName", "log.maxEntries", "log.procedure", "security.maxEntries")));

    /**
     * Obsolete settings of the legacy standalone configuration.
     */
    public static final Set<String> OBSOLETE_STANDALONE_SETTINGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ssl.host", "standalone.scheme.do.not.prompt", "standalone.static.do.not.prompt", "standalone.use.https",
            "standalone.mode")));
}
