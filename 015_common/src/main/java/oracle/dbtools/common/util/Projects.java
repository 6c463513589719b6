/*
 * Finds the root folder of the build project a class was loaded from. It takes the class's code
 * source location, turns it into a File and climbs two parent folders, as from target/classes. The
 * pom.xml check runs only when warning logging is on, and a missing file only logs warnings; the
 * folder is returned either way.
 */
package oracle.dbtools.common.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.UnrecoverableException;

/**
 * Static utility methods for locating java projects
 */
public abstract class Projects
{
	private static final String EXPECTED_FILE = "pom.xml";
	/**
	 * Number of folders up to climb from /target/classes to the project root
	 */
	private static final int CLASSES_FOLDER_DEPTH = 2;
	
	private Projects()
	{
		super();
	}
	
	public static File project(Class<?> type)
	{
		ProtectionDomain protectionDomain = type.getProtectionDomain();
		CodeSource codeSource = protectionDomain.getCodeSource();
		// A class with no code source cannot be placed, so this fails with an unrecoverable error.
		if (codeSource == null)
			throw UnrecoverableException.unrecoverable(new TranslatableMessage(CommonMessages.class, "Projects.0", "Cannot determine code source for: ", type.getName()));
		URL location = codeSource.getLocation();
		File classesFolder = file(location);
		File parent = classesFolder;
		// For example, /work/app/target/classes climbs to /work/app. A location with fewer than
		// two parents throws.
		for (int i = 0 ; i < CLASSES_FOLDER_DEPTH ; i++)
		{
			parent = parent.getParentFile();
			if (parent == null)
				throw UnrecoverableException.unrecoverable(new TranslatableMessage(CommonMessages.class, "Projects.1", "Cannot locate project relative to: ", classesFolder.getAbsolutePath()));
				
		} 
		if (LOG.isLoggable(Log.WARNING))
		{
			File expected = Files.file(parent,EXPECTED_FILE);
			if (!expected.exists())
			{
				LOG.warning("Could not verify code source URL: " + location.toExternalForm() + " for type: " + type);
				LOG.warning(new StringBuilder().append("Cannot verify : ").
					append(expected.getAbsolutePath()).
					append(" is a project root, file: ").
					append(EXPECTED_FILE).
					append(" was not found").toString());
			}
		}
		return parent;
	}
	
	private static File file(URL url)
	{
		File f;
		try
		{
			// A URL that is not a valid URI falls back to its raw path text.
			f = Files.file(url.toURI());
		}
		catch (URISyntaxException e)
		{
			f = Files.file(url.getPath());
		}
		return f;
	}

	private static final Log LOG = Log.get(Projects.class);
}
