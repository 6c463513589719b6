/*
 * Routes an installer request to container-database or non-container-database processing.
 * `execute` takes the parameter map from the command values under "install.params", while the
 * static `process` builds an instance from a war path. Both paths reach `installerProcess`, which
 * rejects a null or empty map and then reads the "installer" value. A value in `CDB_PROCESSING`,
 * or both "cdb.root" and "reset.passwords" set to true, goes to `InstallerCDB`. Otherwise a value
 * in `NONCDB_PROCESSING` goes to `InstallerNonCDB`, and anything else does nothing.
 */
package oracle.dbtools.installer;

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
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(name = "installer", description = @TranslatableText(type = InstallerMessages.class, id = ""), documented = false)
public class Installer implements CommandProvider {
	
	/**
	 * Constructor for Installer.
	 * 
	 * @param war
	 *            - path to the ords.war
	 */
	@Inject
	public Installer(@Named("war") Path war) {
		// The path is stored as a `File` because both processing classes take the war as a `File`.
		this.war = war.toFile();
	}
	
	public Installer() {
		// An instance built this way passes a null war to whichever processing class it dispatches
		// to.
		war = null;
	}

	/**
	 * Commandline Installer execute.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void execute(final Map<String, Object> values) throws Exception {
		// The cast is unchecked, so non-String values fail only when read as a String; a missing
		// entry gives null, which `installerProcess` rejects.
		Map<String, String> params = (Map<String, String>)values.get("install.params"); 
		
		installerProcess(params);
	}
	
	/**
	 * Non commandline installer execute.
	 * 
	 * @throws Exception
	 */
	public static void process(final Path war, final Map<String, String> params) throws Exception {
		Installer installer = new Installer(war);
		installer.installerProcess(params);
	}
	
	private void installerProcess(final Map<String, String> params) throws Exception
    {
	  	// check params
		if (NullOrEmpty.nullOrEmpty(params)) {
			throw new InstallerException(InstallerMessages.getString("ERRORMISSINGPARAMS"));
		}
		
        String installer = params.get("installer");
        // An empty or absent "installer" value, or "skip", ends the call without running anything.
        if (!NullOrEmpty.nullOrEmpty(installer) && !"skip".equals(installer))
        {
            // The CDB test comes first, so "install" with cdb.root=true and reset.passwords=true
            // is handled by `InstallerCDB`, not `InstallerNonCDB`.
            if (CDB_PROCESSING.contains(installer) || checkCDBResetPasswords(params))
            {
            	InstallerCDB.CDBProcessing(war, params);
            } else if (NONCDB_PROCESSING.contains(installer)) {
            	InstallerNonCDB.nonCDBProcessing(war, params);
            }
        }
    }
	
    private boolean checkCDBResetPasswords(final Map<String, String> params)
    {
    	// `Boolean.valueOf` is true only for "true" in any case, so a missing key counts as false.
    	return Boolean.valueOf(params.get("cdb.root")) && Boolean.valueOf(params.get("reset.passwords"));
    }

    /**
     * Only these exact operation names select CDB processing by name.
     */
    private static final Set<String> CDB_PROCESSING = Immutables.<String>sets().builder()
                                                                               .add(Iterables.iterable("cdb.install", "cdb.upgrade", "cdb.uninstall", "cdb.validate", "cdb.migrate"))
                                                                               .build();

    private static final Set<String> NONCDB_PROCESSING = Immutables.<String>sets().builder()
                                                                                  .add(Iterables.iterable("install", "upgrade", "uninstall", "validate"))
                                                                                  .build();

	private final File war;
}
