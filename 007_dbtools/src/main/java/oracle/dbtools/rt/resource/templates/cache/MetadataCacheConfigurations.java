/*
 * Supplies the cache settings for resource modules and for privileges. Both are read from one
 * CacheConfigurations built at activation over an empty configuration map.
 */
package oracle.dbtools.rt.resource.templates.cache;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

@Service
public class MetadataCacheConfigurations {

    public CacheConfiguration resourceModules() {
        return confs.resourceModules();
    }

    CacheConfiguration privileges() {
        return confs.privileges();
    }

    /**
     * activate must run before either accessor, since the field stays null until then.
     */
    protected void activate(ServiceProperties props) {
        Configuration conf = ConfigurationMap.empty();
        CacheConfigurations confs = new CacheConfigurations(
                conf);
        this.confs = confs;
    }

    private CacheConfigurations confs;

}
