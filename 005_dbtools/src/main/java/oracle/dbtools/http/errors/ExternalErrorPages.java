package oracle.dbtools.http.errors;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.logging.Log;

class ExternalErrorPages
{
	private final Path errorFolder;
	private final Log log;
	
	ExternalErrorPages(Log log, Path folder)
	{
		this.log = log;
		
		// A null folder disables external error pages.
		if (folder == null) {
			this.errorFolder = null;			
		} else {
			// All three checks run so every problem is logged; any failure disables the folder.
			boolean valid = true;
			try {				
				// Validate that the error folder exists, is a folder and can be read
				if (!Files.exists(folder)) {					
					// toRealPath throws for a missing folder, so this case goes to the catch block
					// and logs the absolute path instead.
					log.severe("The external error folder does not exist: " + folder.toRealPath());
					valid = false;
				}
				if (!Files.isDirectory(folder)) {
					log.severe("The external error folder is not actually a folder: " + folder.toRealPath());
					valid = false;
				}
				if (!Files.isReadable(folder)) {
					log.severe("The external error folder is not accessible: " + folder.toRealPath());
					valid = false;
				}
			} 
			catch (Throwable t)
			{
				// Log the exception and disable redirection of external error type to a filesystem path
				log.severe("Could not configure external path: " + folder.toAbsolutePath());
				log.severe(t);
				valid = false;
			}
			if (valid) {
				this.errorFolder = folder;
			} else {
				// An invalid folder is treated exactly like no folder configured.
				this.errorFolder = null;
			}
		}
	}
	
	/**
	 * Template used to rendered external error pages
	 * @param status
	 * @param localePreference
	 * @return
	 */
	Template template(int status, LocalePreference localePreference)
	{
		Template template = null;
		if (errorFolder != null) {
			// The template file name is the status code, for example 404 resolves to "404.html".
			String name = ERROR_TEMPLATE.encode("status", Integer.toString(status));
			Path file = errorFolder.resolve(name);
			if (Files.exists(file)) {
				// Config template
				try (InputStream in = Files.inputStream(file)) {
					String text = StreamCopy.string(in);
					return new Template(text);
				} catch (IOException e) {
					// A read failure is logged and null is returned, so the caller falls back to
					// its default rendering.
					log.severe(e);
				}
			}
		}
		return template;
	}
	
	/**
	 * Template name from relative path
	 */
	private static final Template ERROR_TEMPLATE = new Template("{status}.html");

}
