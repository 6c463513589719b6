/*
 * Adds the jars named by the "jars" array argument to the archive at the war path. Each jar
 * becomes an entry under WEB-INF/lib/, named by its file name and read from an open stream. The
 * war is read through MutatedZip with those entries, and the result is written back over the same
 * path. One message per jar is logged afterwards. Every jar is checked and opened before the war
 * is touched, so a missing jar stops the command while the war is still unchanged.
 */
package oracle.dbtools.cmdline.plugin;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.cmdline.CommandMessages;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Adds plugin jars to the war, under {@code WEB-INF/lib}, replacing any of the same name.
 */
@Provides
@Command(name = "plugin",
	description = @TranslatableText(type = CommandMessages.class, id = "UPDATE_PLUGIN_DESCRIPTION"),
	arguments = @Argument(name = "jars", type = String[].class,
		description = @TranslatableText(type = CommandMessages.class, id = "UPDATE_PLUGIN_ARGUMENT_DESCRIPTION")))
public class UpdatePlugin implements CommandProvider {

	@Inject
	UpdatePlugin(Log log, @Named("war") Path war) {
		this.log = log;
		this.war = war;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		// Null and an empty array are both handled here, so nothing is written when no jar is
		// given.
		String[] jars = (String[]) values.get("jars");
		if (jars == null || jars.length == 0) {
			log.info(CommandMessages.getString("UPDATE_PLUGIN_NO_JARS"));
			return;
		}
		Map<String, InputStream> entries = new LinkedHashMap<>();
		try {
			for (String jar : jars) {
				Path path = Paths.get(jar);
				if (!Files.isRegularFile(path)) {
					throw new FileNotFoundException(CommandMessages.format("UPDATE_PLUGIN_JAR_NOT_FOUND", jar));
				}
				// The key is the entry name: a jar at /tmp/x/foo.jar becomes WEB-INF/lib/foo.jar.
				// Its stream stays open until the finally block.
				entries.put(LIB + path.getFileName(), Files.newInputStream(path));
			}
			InputStream modified;
			// This stream reading the war is closed before the war is opened for writing below.
			try (InputStream in = new BufferedInputStream(Files.newInputStream(war), 8192)) {
				modified = new MutatedZip(in, entries);
			}
			// The war may be the running archive: once it is opened for writing no class can be
			// loaded from it, so the copy uses the JDK alone.
			try (InputStream content = modified; OutputStream out = Files.newOutputStream(war)) {
				content.transferTo(out);
			}
		} finally {
			// This runs even when a jar is missing or the copy fails, and closes every jar stream
			// opened so far.
			for (InputStream in : entries.values()) {
				in.close();
			}
		}
		// Reached only after the war has been written in full.
		for (String jar : jars) {
			log.info(CommandMessages.format("UPDATE_PLUGIN_JAR_UPDATED", jar, war.toAbsolutePath()));
		}
	}

	private static final String LIB = "WEB-INF/lib/";

	private final Log log;
	private final Path war;
}
