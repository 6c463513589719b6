package oracle.dbtools.instanceapi;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * These settings hold names, not the token itself: the name of the request header carrying the
 * token and the name of the environment variable holding it. Both are global.
 */
public abstract class InstanceAPISettings
{
    /**
     * The name of the header used by the caller to pass in the authorisation token
     */
     @Named(InstanceAPIConstants.HEADER_NAME)
     private static final ConfigurationSetting _HEADER_NAME = ConfigurationSetting.setting("X-ORDS-Instance-Auth-Token")
                                                                                   .modify()
                                                                                   .global(true)
                                                                                   .build();

     /**
     * The name of the environment variable used to store the authorisation token
     */
    @Provides
    @Named(InstanceAPIConstants.TOKEN_NAME)
    private static final ConfigurationSetting _TOKEN_NAME = ConfigurationSetting.setting("ORDS_INSTANCE_AUTH_TOKEN")
                                                                                 .modify()
                                                                                 .global(true)
                                                                                 .build();
}
