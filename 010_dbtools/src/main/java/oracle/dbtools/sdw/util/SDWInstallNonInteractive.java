/*
 * Turns the feature-sdw, feature-db-api and feature-rest-enabled-sql command line values into SDW
 * configuration settings for an install without prompts. A Builder collects the option map and the
 * install type and replaces a null map with an empty one. sdwOptions then copies the derived
 * feature settings into an immutable map. The install type is used only for equality, hashing and
 * toString.
 */
package oracle.dbtools.sdw.util;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.install.InstallType;

public class SDWInstallNonInteractive {

	private final Map<String, String> cmdOptions;
	private final InstallType installType;

	private SDWInstallNonInteractive(Map<String, String> cmdOptions, InstallType installType) {
		this.cmdOptions = cmdOptions;
		this.installType = installType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SDWInstallNonInteractive)) {
			return false;
		}
		SDWInstallNonInteractive other = (SDWInstallNonInteractive) obj;
		return Objects.equals(cmdOptions, other.cmdOptions) && installType == other.installType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(cmdOptions, installType);
	}

	@Override
	public String toString() {
		return "SDWInstallNonInteractive [defaultSettings=" + cmdOptions + ", installType="
				+ installType + "]";
	}

	/**
	 * Abstract the SDW custom install settings.
	 *
	 * @return Map<String, String> of SDW configuration settings
	 * @throws Exception
	 */
	public Map<String, String> sdwOptions() throws Exception {
		return Immutables.maps().builder().add(additionalFeatures()).build();
	}

	private Map<String, String> additionalFeatures()
    {
		ImmutableMap.Builder<String, String> featureMap = Immutables.maps().builder();

		// Values are compared exactly. A feature-sdw value other than true, false, null or empty
		// (TRUE, for example) skips both branches below, so the result is empty even when the
		// other two options are set.
		String featureSdw = getCommandOptions().get(SDWInstallOptions.FEATURE_SDW);
		String featureDbApi = getCommandOptions().get(SDWInstallOptions.FEATURE_DB_API);
		String featureRestEnabled = getCommandOptions().get(SDWInstallOptions.FEATURE_RESTENABLE_SQL);

		// SDW features
        if ("true".equals(featureSdw))
        {
                // When feature-sdw is true, all three settings are turned on and the other two
                // options are not read.
                featureMap
                	.add(SDWSettings.FEATURE_SDW, "true")
                	.add(SDWSettings.REST_ENABLED_SQL, "true")
                	.add("database.api.enabled", "true");
        }
		else if (NullOrEmpty.nullOrEmpty(featureSdw) || "false".equals(featureSdw))
		{
			// An explicit false first switches all three settings off, and the specific options
			// below are then added after it. For example, feature-sdw false with feature-db-api
			// true adds database.api.enabled false and then database.api.enabled true.
			if ("false".equals(featureSdw))
			{
				featureMap
					.add(SDWSettings.FEATURE_SDW, "false")
					.add(SDWSettings.REST_ENABLED_SQL, "false")
					.add("database.api.enabled", "false");
			}
			// Example: with feature-sdw absent, feature-db-api true and feature-rest-enabled-sql
			// absent, the result is only database.api.enabled=true. An absent option adds no key.
			if ("true".equals(featureDbApi))
			{
				featureMap.add("database.api.enabled", "true");
			}
			else if ("false".equals(featureDbApi))
			{
				featureMap.add("database.api.enabled", "false");
			}
			if ("true".equals(featureRestEnabled))
			{
					featureMap.add(SDWSettings.REST_ENABLED_SQL, "true");
			}
			else if ("false".equals(featureRestEnabled))
			{
				featureMap.add(SDWSettings.REST_ENABLED_SQL, "false");
			}
		}

		return featureMap.build();
	}

	private Map<String, String> getCommandOptions() {
		return cmdOptions;
	}

    public static Builder builder() throws IOException {
        return new Builder();
    }

    public static class Builder {
        private Map<String, String> cmdOptions;
        private InstallType installType;

        public SDWInstallNonInteractive build()
        {
            // A null option map becomes an empty one, so the lookups in additionalFeatures need no
            // null check.
            if (cmdOptions == null) {
                cmdOptions = Maps.empty();
            }

            return new SDWInstallNonInteractive(cmdOptions, installType);
        }

        public Builder cmdOptions(Map<String, String> settings)
        {
            this.cmdOptions = settings;
            return this;
        }
        public Builder installType(InstallType installType)
        {
        	this.installType = installType;
        	return this;
        }
    }
}
