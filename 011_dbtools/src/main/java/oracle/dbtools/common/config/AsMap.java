/*
 * Turns a Configuration into an ImmutableMap of its properties by delegating to Maps.asMap.
 */
package oracle.dbtools.common.config;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.conf.Configuration;

public class AsMap {

    public static ImmutableMap<String, String> asMap(final Configuration conf) {
        return Maps.asMap(conf);
    }

}
