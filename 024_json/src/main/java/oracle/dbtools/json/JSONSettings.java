package oracle.dbtools.json;

import javax.inject.Named;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Configuration settings for optional JSON features.
 */
@Provides
public abstract class JSONSettings
{
    /**
     * Boolean setting to enable legacy JSON SDO geometry serialization.
     */
    public static final String JSON_SDO_TO_GEOJSON = "json.sdo.geometry.output.geojson";

    /**
     * The default value for {@link #JSON_SDO_TO_GEOJSON} is {@code false}.
     * The alternate setting is {@code true}.
     */
    private static final Boolean DEFAULT_JSON_SDO_TO_GEOJSON = false;

    /**
     * The setting is bound to the key json.sdo.geometry.output.geojson, with false as its default.
     */
    @Named(JSON_SDO_TO_GEOJSON)
    private static final ConfigurationSetting _JSON_SDO_TO_GEOJSON = ConfigurationSetting
            .setting(DEFAULT_JSON_SDO_TO_GEOJSON);

    /**
     * Get the {@link #JSON_SDO_TO_GEOJSON} value from the configuration or the default.
     * 
     * @param conf the configuration
     * @return the {@link #JSON_SDO_TO_GEOJSON} value from the configuration or the default
     */
    public static final Boolean legacySdoGeometryGen(final Configuration conf)
    {
        String setting = conf.get(JSONSettings.JSON_SDO_TO_GEOJSON);
        // The default is used only when the key is absent. A present value is converted by
        // PrimitiveTypes.valueOf to a Boolean.
        return setting != null ? (Boolean) PrimitiveTypes.valueOf(setting, Boolean.class)
                : DEFAULT_JSON_SDO_TO_GEOJSON;
    }
}
