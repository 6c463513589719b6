/*
 * Command provider "installer" that routes an installer parameter map to CDB or non-CDB
 * processing. execute reads the map from "install.params", and process is the static entry point;
 * both end in installerProcess. It rejects a null or empty map and does nothing for a missing or
 * "skip" installer value. CDB values and root password resets go to LegacyInstallerCDB, the six
 * non-CDB values go to InstallerNonCDB, and any other value is ignored.
 */
package oracle.dbtools.installer.legacy;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(name = "installer", description = @TranslatableText(type = InstallerMessages.class, id = ""), documented = false)
public class LegacyInstaller implements CommandProvider {

    @Inject
    public LegacyInstaller(@Named("war") final Path war) {
        // The war file is passed unchanged to whichever processor handles the request.
        this.war = war.toFile();
    }
    public LegacyInstaller() {
        this.war = null;
    }
    
	public void execute(Map<String, Object> values) throws Exception {
		Map<String, String> params = (Map<String, String>) values.get("install.params");
		installerProcess(params);
	}

    public static void process(final Path war, final Map<String, String> params) throws Exception {
        new LegacyInstaller(war).installerProcess(params);
    }

	private void installerProcess(final Map<String, String> params) throws Exception {
		if (NullOrEmpty.nullOrEmpty(params)) {
			throw new InstallerException(InstallerMessages.getString("ERRORMISSINGPARAMS"));
		}
		String installer = params.get("installer");
		if (NullOrEmpty.nullOrEmpty(installer) || "skip".equals(installer)) {
			// do nothing
		} else if (CDB_PROCESSING.contains(installer) || checkCDBResetPasswords(params)) {
			// call CDB re-implementation
			LegacyInstallerCDB.CDBProcessing(war, params);
		} else if (NONCDB_PROCESSING.contains(installer)) {
			// call NON CDB processing
			InstallerNonCDB.nonCDBProcessing(war, params);
		}
	}
	
	/**
	 * Both flags must parse as true; a missing key counts as false.
	 */
	private boolean checkCDBResetPasswords(Map<String, String> params) {
		return Boolean.valueOf(params.get("cdb.root")) 
				&& Boolean.valueOf(params.get("reset.passwords"));
	}
	private static final Set<String> CDB_PROCESSING = Immutables.<String>sets().builder()
    		.add(Iterables.iterable(new String[]
    			{ "cdb.install",
    			  "cdb.upgrade",
    			  "cdb.uninstall",
    			  "cdb.validate",
    			  "cdb.migrate",
    			})).build();

	private static final Set<String> NONCDB_PROCESSING = Immutables.<String>sets().builder()
    		.add(Iterables.iterable(new String[]
    			{ "install",
    			  "upgrade",
    			  "uninstall",
    			  "validate",
    			  "configure.gateway",
    			  "remove.gateway"
    			})).build();

    private final File war;

}
