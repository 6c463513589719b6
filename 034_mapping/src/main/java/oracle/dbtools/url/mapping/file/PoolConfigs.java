package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMappingType;

/**
 * The URL mappings of {@code url-mapping.xml} in the configuration folder: each names a pool, and
 * the base path, base URL or URL pattern of the requests that go to it.
 */
@ApplicationScoped
@Provides
public class PoolConfigs {

	/**
	 * One mapping of the file.
	 */
	public static final class PoolConfig {

		public PoolConfig(final String name, final URLMappingType type, final String pattern, final String schema,
				final String workspace, final String service) {
			this.name = name;
			this.type = type;
			this.pattern = pattern;
			this.schema = schema;
			this.workspace = workspace;
			this.service = service;
		}

		/** The pool the requests go to. */
		public String name() {
			return name;
		}

		public URLMappingType type() {
			return type;
		}

		public String pattern() {
			return pattern;
		}

		/** The schema the requests are served from, or null for the pool's own. */
		public String schema() {
			return schema;
		}

		public String workspace() {
			return workspace;
		}

		/** The database service to connect to, or null for the pool's own. */
		public String service() {
			return service;
		}

		@Override
		public String toString() {
			// Used in log lines; with the base-path type this gives, for example, "base-path=hr ->
			// apex".
			return type.attributeName() + "=" + pattern + " -> " + name;
		}

		private final String name;
		private final URLMappingType type;
		private final String pattern;
		private final String schema;
		private final String workspace;
		private final String service;
	}

	@Inject
	PoolConfigs(final Log log, final PoolConfigsSerializer serializer,
			@Optional @Named("conf-folder") final Path confFolder) {
		this.serializer = serializer;
		// The path is resolved once, at construction; it stays null without a configuration
		// folder.
		this.file = confFolder == null ? null : file(confFolder);
		// The file is read only here. Later edits to it on disk are not seen; only add changes the
		// list.
		this.pools = read(log);
	}

	/**
	 * The file, or null when there is no configuration folder.
	 */
	public Path file() {
		return file;
	}

	/**
	 * Returns a copy, so callers can iterate while add changes the list.
	 */
	public synchronized List<PoolConfig> pools() {
		return Collections.unmodifiableList(new ArrayList<>(pools));
	}

	/**
	 * Adds the mapping, in place of any of the same type and pattern, and writes the file.
	 */
	public synchronized PoolConfigs add(final PoolConfig pool) throws IOException {
		// Writing after a failed read would replace the file with only the new mapping, losing the
		// entries that could not be read.
		if (unreadable) {
			throw new IOException(file + ": could not be read, so it is not rewritten");
		}
		// Patterns are compared ignoring case, so "/HR/" replaces "/hr/".
		pools.removeIf(p -> p.type() == pool.type() && p.pattern().equalsIgnoreCase(pool.pattern()));
		// The new mapping is appended last, so a replaced one moves to the end and is matched
		// after all the others.
		pools.add(pool);
		// The parent folder may not exist yet.
		Files.createDirectories(file.getParent());
		// The whole list is rewritten, and the old content is truncated.
		try (OutputStream out = Files.newOutputStream(file)) {
			serializer.write(pools, out);
		}
		return this;
	}

	private List<PoolConfig> read(final Log log) {
		// A missing file gives an empty list and is not treated as an error.
		if (file != null && Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				return serializer.read(in);
			} catch (final IOException e) {
				// a file that cannot be read gives no mappings
				unreadable = true;
				log.warning(file + ": " + e.getMessage());
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Prefers {@code global/url-mapping.xml}, then {@code url-mapping.xml}; a new file goes in the
	 * global folder when there is one.
	 */
	private static Path file(final Path confFolder) {
		final Path global = confFolder.resolve(GLOBAL_FOLDER);
		final Path revised = global.resolve(URL_MAPPING_XML);
		final Path legacy = confFolder.resolve(URL_MAPPING_XML);
		// The revised file wins whenever it exists. A setup with a global folder and no legacy
		// file also starts one there.
		if (Files.exists(revised) || (!Files.exists(legacy) && Files.isDirectory(global))) {
			return revised;
		}
		// Otherwise the legacy file in the folder root is used, whether or not it exists yet.
		return legacy;
	}

	private final Path file;
	private final List<PoolConfig> pools;
	private final PoolConfigsSerializer serializer;
	private boolean unreadable;

	private static final String GLOBAL_FOLDER = "global";
	private static final String URL_MAPPING_XML = "url-mapping.xml";

}
