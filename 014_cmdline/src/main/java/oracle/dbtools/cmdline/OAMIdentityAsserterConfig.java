/*
 * Rewrites the war so that its WEB-INF/web.xml sets up client certificate login, following the
 * same rebuild-and-overwrite path as the config dir command. content produces the edited web.xml,
 * and modified merges it into the archive stream through MutatedZip. modify then copies the result
 * back over the war and logs where it did so.
 */
package oracle.dbtools.cmdline;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Sets up client certificate login in the <code>web.xml</code> of the war
 */
@Provides
@Command(name = "oam-config", description = @TranslatableText(type = CommandMessages.class, id = "OAM_CONFIG"))
public class OAMIdentityAsserterConfig implements CommandProvider {
    @Inject 
    OAMIdentityAsserterConfig(Log log, @Named("war") Path war) {
    	this.log = log;
    	this.war = war;
    }
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
        // The command declares no options or arguments, so the values map is ignored and the
        // injected war is always the target.
        modify(war);
	}

	private void modify(Path war) throws IOException {
		if (!Files.exists(war))
			// no war, nothing to do
			return;
		try (InputStream modified = modified(war)) {
			// The war may be the running archive: the copy code is loaded before it is truncated.
			StreamCopy.emptyStream();
			System.gc();
			try (OutputStream out = Files.outputStream(war)) {
				StreamCopy.drain(modified, out);
			}
		}
		// This is logged only after the copy completes; a missing war returns early without any
		// message.
		log.info(CommandMessages.format("OAM_CONFIGURED", war.toAbsolutePath().toString()));
	}
	
	private InputStream modified(Path war) throws IOException, FileNotFoundException {
		try (InputStream content = content(war);
			 InputStream out = new BufferedInputStream(Files.inputStream(war), 8192)) {
			return new MutatedZip(out, "WEB-INF/web.xml", content);
		}
	}
    
	/**
	 * The label here uses toAbsolutePath, which does not need the file to exist; any failure,
	 * including a missing web.xml entry, is rethrown wrapped in an IOException.
	 */
	private static InputStream content(Path war) throws IOException {
		try (ZipFile zip = new ZipFile(war.toFile())) {
			ZipEntry next = zip.getEntry("WEB-INF/web.xml");
			if (next == null) throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
			
			try (InputStream in = zip.getInputStream(next)) {
				return WebXml.setClientCertLogin(war.toAbsolutePath().toString() + "!/WEB-INF/web.xml", in);
			}
		}
		catch (Exception exception) {
			throw new IOException(exception);
		}
	}

	private final Log log;
	private final Path war;
}
