/*
 * Callback for a named configuration that gets new contents or is removed.
 */
package oracle.dbtools.common.config;

import java.util.EventListener;

import oracle.dbtools.plugin.api.conf.Configuration;

public interface ConfigurationEventListener extends EventListener {

    void configurationChanged(String name, Configuration conf);

    void configurationRemoved(String name);

}
