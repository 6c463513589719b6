/*
 * Exposes the shared Version instance through a static accessor.
 */
package oracle.dbtools.restsql.util;

import oracle.dbtools.common.version.Version;

public class VersionUtil {
    public static Version getVersion() {
        return Version.INSTANCE;
    }
}
