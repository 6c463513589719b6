/*
 * Reads or sets the config.dir value in the WEB-INF/web.xml of the injected war path, which may be
 * a war archive or an unpacked folder. With no configdir argument, execute reports the current
 * value, read from the zip entry or from the folder's file. With an argument, it rebuilds the
 * archive with an edited web.xml and writes the result back over the war. The edit flows through
 * content, which produces the new web.xml, and modified, which combines that web.xml with the
 * original archive through MutatedZip.
 */
package oracle.dbtools.cmdline;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Sets the <code>config.dir</code> <code>context-param</code> value in the ORDS <code>web.xml</code>
 */
@Provides
@Command(name = "configdir",
	description = @TranslatableText(type = CommandMessages.class, id = "MODIFYCONFIGDIR"),
	arguments = @Argument(name = "configdir", type = String[].class, description = @TranslatableText(type = CommandMessages.class, id = "CONFIGDIR_DESCRIPTION", arguments = "Oracle REST Data Services")))
public class ModifyConfigDir implements CommandProvider {
    @Inject 
    ModifyConfigDir(Log log, @Named("war") Path war) {
    	this.log = log;
    	this.war = war;
    }
	
	/**
	 * @return a map with one entry <code>"config.dir"</code> to this <code>web.xml</code>'s <code>config.dir</code> 
	 *          if present, the empty map otherwise 
	 */
	public Map<String,String> asMap() throws IOException {
		// Only null counts as absent here: an empty config.dir string still yields a one-entry
		// map, whereas execute treats an empty value as unset.
		String configDir = configDir(war);
		if (configDir == null) return Maps.empty();
		return Maps.toMap("config.dir", configDir);
	}
	
    private String configDir(Path war) throws IOException {
    	// A regular file is read as a zip archive and a directory as an unpacked web app; anything
    	// else is rejected, but toRealPath throws an IOException when the path does not exist, so
    	// a missing war fails before the IllegalArgumentException.
    	if (Files.isRegularFile(war))
    		return readWarFile(war);
    	if (Files.isDirectory(war))
    		return readFolder(war);
    	throw new IllegalArgumentException(war.toRealPath().toString());
    }

	@Override
	public void execute(Map<String, Object> values) throws Exception {
        // The argument is an array but only its first element is used; for example, configdir
        // /srv/conf arrives as {"/srv/conf"} and sets that path, and any further values are
        // ignored.
        String[]configDir = ((String[])values.get("configdir"));
        if (NullOrEmpty.nullOrEmpty(configDir)) {
        	String location = configDir(war);
            // A missing value and an empty value both print the no-config-dir message.
            if (NullOrEmpty.nullOrEmpty(location)) {
            	log.info(CommandMessages.format("NOCONFIGDIR"));
            } else {
            	log.info(CommandMessages.format("GETCONFIGDIR", location));
            }
        } else {
        	// The message is logged before anything is written, and toRealPath needs the war to
        	// exist, so a missing war fails here rather than taking modify's early return.
        	log.info(CommandMessages.format("SETCONFIGDIR", configDir[0], war.toRealPath().toString()));
        	modify(configDir[0]);
        }
	}

	public void modify(String configDir) throws IOException, FileNotFoundException {
		if (!oracle.dbtools.common.util.Files.exists(war))
			// no war, nothing to do
			return;
		try (InputStream modified = modified(war, configDir)) {
			// The war may be the running archive: the copy code is loaded before it is truncated.
			StreamCopy.emptyStream();
			System.gc();
			// Opening the output truncates the war in place, and the rebuilt bytes are then copied
			// in from the stream built from its earlier contents.
			try (OutputStream out = oracle.dbtools.common.util.Files.outputStream(war)) {
				StreamCopy.drain(modified, out);
			}
		}
	}
	
	private InputStream modified(Path war, String configDir) 
	throws IOException, FileNotFoundException {
		// The original archive is read through an 8192-byte buffer and passed, together with the
		// entry name and the new web.xml content, to MutatedZip, whose stream is the result.
		try (InputStream content = content(war, configDir);
			 InputStream out = new BufferedInputStream(oracle.dbtools.common.util.Files.inputStream(war), 8192)) {
			return new MutatedZip(out, "WEB-INF/web.xml", content);
		}
	}
	
	// Looks up WEB-INF/web.xml in the archive and returns the stream that WebXml.setConfigDir
	// produces from it; the label passed first is the entry's location in bang-path form, such as
	// /srv/ords.war!/WEB-INF/web.xml.
	private static InputStream content(Path war, String configDir) throws IOException {
		try (ZipFile zip = new ZipFile(war.toFile())) {
			ZipEntry next = zip.getEntry("WEB-INF/web.xml");
			if (next == null) throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
			
			try (InputStream in = zip.getInputStream(next)) {
				return WebXml.setConfigDir(war.toRealPath().toString() + "!/WEB-INF/web.xml", in,  configDir);
			}
		}
		catch (Exception exception) {
			// Every failure, including the IllegalStateException for a missing entry, reaches
			// callers as an IOException that wraps the cause.
			throw new IOException(exception);
		}
	}
    
    // Unlike readWarFile, this method lets a missing web.xml escape as an unwrapped
    // IllegalStateException.
    private static String readFolder(Path war) throws IOException {
    	Path webXml = war.resolve("WEB-INF/web.xml");
        if (!Files.exists(webXml)) throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));

        try (InputStream content = Files.newInputStream(webXml)) {
            return WebXml.getConfigDir(content);
        }
    }

    // Reads the value from the WEB-INF/web.xml zip entry; a missing entry or any other failure is
    // rethrown as an IOException that wraps it.
    private static String readWarFile(Path war) throws IOException {
    	try (ZipFile zip = new ZipFile(war.toFile())) {
    		ZipEntry next = zip.getEntry("WEB-INF/web.xml");
    		if (next == null) throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
    		
    		try (InputStream in = zip.getInputStream(next)) {
    			return WebXml.getConfigDir(in);
    		}
    	}
    	catch (Exception exception) {
    		throw new IOException(exception);
    	}
    }
    
    private final Log log;
    // Injected under the name war; every read and write in this class targets this one path.
    private final Path war;
}
