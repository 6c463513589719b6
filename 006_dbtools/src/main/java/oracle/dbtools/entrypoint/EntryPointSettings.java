package oracle.dbtools.entrypoint;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Defines the user settings for command line entry points.
 *
 */
@Provides
public abstract class EntryPointSettings
{

/**
 * Indicates whether resource templates are enabled.
 */
@Named(EntryPointSettings.RESOURCE_TEMPLATES_ENABLED)
private static final ConfigurationSetting _RESOURCE_TEMPLATES_ENABLED =
    ConfigurationSetting.setting(Boolean.FALSE).modify().global(Boolean.TRUE).build();

/**
 * The name of the resource templates enabled setting.
 */
public static final String RESOURCE_TEMPLATES_ENABLED = "resource.templates.enabled";

}
