/*
 * Names the three SDW feature command line options. For a full install it describes each option
 * with a localized message for the installer's option list. OPTIONS is the fixed set of accepted
 * option names. The builder only records the install type that getOptions checks.
 */
package oracle.dbtools.sdw.util;

import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.sdw.installer.SDWInstallMessages;

/**
 * Defines the install or uninstall command line options for SDW.
 *
 */
public class SDWInstallOptions {

	/**
	 * These names are the keys that SDWInstallNonInteractive and ValidateCmdOptions look up in the
	 * command line option map.
	 */
	public static final String FEATURE_SDW = "feature-sdw";
	public static final String FEATURE_DB_API = "feature-db-api";
	public static final String FEATURE_RESTENABLE_SQL = "feature-rest-enabled-sql";

	private final InstallType installType;

	private SDWInstallOptions(InstallType installType) {
		this.installType = installType;
	}

	public InstallationOptions getOptions() {

		// Only INSTALL has options; any other type gets null.
		if (installType == InstallType.INSTALL)
		{
	        InstallationOptions.Builder installOptions = InstallationOptions.builder()
	                .option(FEATURE_SDW, SDWInstallMessages.from("DESCRIP_FEATURE_SDW"))
	                .option(FEATURE_DB_API, SDWInstallMessages.from("DESCRIP_FEATURE_DB_API"))
	                .option(FEATURE_RESTENABLE_SQL, SDWInstallMessages.from("DESCRIP_FEATURE_RESTENABLE_SQL"));

			return installOptions.build();
		}
		return null;
	}

	/**
	 * The same three names as the constants above, returned as the accepted option set by
	 * SDWInstall.getOptions.
	 */
	public static final Set<String> OPTIONS = Immutables.sets().builder()
	        .add( Iterables.iterable(FEATURE_SDW, FEATURE_DB_API, FEATURE_RESTENABLE_SQL )).build();
    public static Builder builder(InstallType installType) {
        return new Builder(installType);
    }

    public static class Builder {

    	private final InstallType installType;

        Builder(InstallType installType) {
        	this.installType = installType;
        }

        public SDWInstallOptions build() {
            return new SDWInstallOptions(installType);
        }
    }
}
